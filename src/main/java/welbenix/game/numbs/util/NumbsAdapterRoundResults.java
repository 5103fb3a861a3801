/*
 * Renders a list of scored combinations as rows, each showing the chosen cube numbers joined by
 * plus signs, with the combination's score beside them. getView reuses a recycled row through its
 * ViewHolder tag. It then rebuilds a styled SpannableStringBuilder from each cube's number and
 * bonus code, so bonus cubes get a multiplier suffix drawn at half size in a fixed color.
 */
package welbenix.game.numbs.util;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import welbenix.game.numbs.board.NumbsCombination;
import welbenix.game.numbs.board.NumbsCubeIndex;
import welbenix.game.numbsandroid.R;

public class NumbsAdapterRoundResults extends ArrayAdapter<NumbsCombination>{
	private final Context mContext;
	
	/**
	 * Same list handed to the superclass; getView reads from it directly, so positions match the
	 * count ArrayAdapter reports.
	 */
	private final ArrayList<NumbsCombination> al_combinations;
	
	public NumbsAdapterRoundResults(Context context, ArrayList<NumbsCombination> combinations) {
		super(context, 0, combinations);
		
		this.al_combinations = combinations;
		this.mContext = context;
	}
	
	/**
	 * Cached child views of one row, stored as the row's tag so a reused row skips findViewById.
	 */
	public static class ViewHolder
	{
		public TextView tv_combination;
		public TextView tv_result_combination;
	}
	
	@Override
	public int getItemViewType(int position)
	{
		//all results are of the same type
		return 0;
	}
	
	/**
	 * Only one layout is used, so every recycled convertView is a row_round_combination row and
	 * its tag is always a ViewHolder.
	 */
	@Override
	public int getViewTypeCount()
	{
		return 1;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View viewRow = convertView;
		NumbsCombination obj_combination = al_combinations.get(position);
		
		// Inflate and set fonts only for new rows; a reused row keeps the holder and typefaces
		// from its first bind.
		if(viewRow == null)
		{
			LayoutInflater inflater = LayoutInflater.from(mContext);
			viewRow = inflater.inflate(R.layout.row_round_combination, null);
			ViewHolder viewHolder = new ViewHolder();
			viewHolder.tv_combination =(TextView) viewRow.findViewById(R.id.tv_combination);
			viewHolder.tv_combination.setTypeface(NumbsUtil.getRoundedBoldFont(mContext));
			viewHolder.tv_result_combination =(TextView) viewRow.findViewById(R.id.tv_result_combination);
			viewHolder.tv_result_combination.setTypeface(NumbsUtil.getRoundedBoldFont(mContext));
			viewRow.setTag(viewHolder);
		}
		
		ViewHolder vh_result = (ViewHolder) viewRow.getTag();
		ArrayList<NumbsCubeIndex> al_board = obj_combination.getCombinations();
		// Rebuilt on every bind so no text from the row's previous item survives; it stays empty
		// when the combination has no cube list, while the score is still shown.
		SpannableStringBuilder fullCombination = new SpannableStringBuilder("");
		if(al_board != null)
		{
			int combSize = al_board.size();
			for(int i=0;i<combSize;i++)
			{
				NumbsCubeIndex tmpCube = al_board.get(i);
				String bonus = tmpCube.getBonus();
				SpannableString combinationPart;
				
				// bonus must be non-null because equals is called on it; an empty string means a
				// plain cube, shown as its number alone.
				if(!bonus.equals(""))
				{
					// Any non-empty code other than DD or TD takes the bracketed form: TC gives
					// (x3), and every other code gives (x2).
					if(!bonus.equals("DD") && !bonus.equals("TD"))
					{
						String combination = "(x2)";
						if(bonus.equals("TC"))
						{
							combination = "(x3)";
						}
						
						combinationPart = new SpannableString(String.valueOf(tmpCube.getNumber()) + combination);
						
						//setSpan(what, start, end, flags)
						combinationPart.setSpan(new ForegroundColorSpan(Color.parseColor("#56BCDB")), 0, 5, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
						// Span ends are fixed offsets. With a one-digit number such as 7, the text
						// is "7(x2)": the color covers all five characters, and this half-size
						// span covers "(x2)" from index 1 to 5.
						combinationPart.setSpan(new RelativeSizeSpan(0.5f), 1, 5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						fullCombination.append(combinationPart);
					}
					else
					{
						// DD and TD take the bare form with no brackets: DD gives x2 and TD gives
						// x3.
						String digit = "x2";
						if(bonus.equals("TD"))
						{
							digit = "x3";
						}
						
						combinationPart = new SpannableString(String.valueOf(tmpCube.getNumber()) + digit);
						
						//setSpan(what, start, end, flags)
						combinationPart.setSpan(new ForegroundColorSpan(Color.parseColor("#E80C48")), 0, 3, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
						// For a one-digit number such as 4, the text is "4x3": the color spans
						// indices 0 to 3, and this half-size span shrinks only "x3".
						combinationPart.setSpan(new RelativeSizeSpan(0.5f), 1, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						fullCombination.append(combinationPart);
					}
				}
				else
				{
					combinationPart = new SpannableString(String.valueOf(tmpCube.getNumber()));
					fullCombination.append(combinationPart);
				}
				
				// The separator goes only between parts, so cubes 3 and 5 with bonus TC render as
				// "3 + 5(x3)" with no trailing plus.
				if(i != (combSize - 1))
				{
					fullCombination.append(" + ");
				}
			}
		}
		
		vh_result.tv_combination.setText(fullCombination);
		// The score is shown as the combination reports it; it is not recomputed from the cubes
		// here.
		vh_result.tv_result_combination.setText(String.valueOf(obj_combination.getScore()));
		
		return viewRow;
	}
}
