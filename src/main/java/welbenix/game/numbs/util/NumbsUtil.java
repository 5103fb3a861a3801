/*
 * Static helpers shared across the game: they load font assets, check connectivity, external
 * storage and screen metrics, show one alert dialog and one dimmed progress overlay, run blocking
 * HTTP GET and POST calls through Apache HttpClient, and read or write user, promo and reload
 * flags kept in several SharedPreferences files. The alert and the overlay are tracked in static
 * fields, so each show call must be paired with its dismiss call, and only the most recent one of
 * each is remembered. Logging out through deleteLocalInfo clears the promo item flags first and
 * then the stored user keys. The network helpers run synchronously on the calling thread, for up
 * to their timeouts.
 */
package welbenix.game.numbs.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import welbenix.game.numbsandroid.R;

public class NumbsUtil {
	
	/**
	 * Alert last built by showDialog; dismissDialog clears it only while it is still showing, so
	 * an alert closed by its own button stays referenced until the next showDialog call.
	 */
	private static Dialog dialog = null;
	
	/**
	 * Preferences file holding id_user, username, fb_id, type and isPremium; saveUserInfo writes
	 * to whatever SharedPreferences the caller passes, which need not be this file.
	 */
	private static final String USER_NUMBS = "USER_NUMBS";
	/**
	 * Preferences file holding promo_dialog and the four promo item flags named by the keys below.
	 */
	private static final String PROMO_DATE = "PROMO_DATE";
	private static final String STATISTICS = "statistics";
	private static final String NO_ADS = "no_ads";
	private static final String UNLIMITED_INVITATIONS = "unlimited_invitations";
	private static final String PRACTICE_MODE = "practice_mode";
	/**
	 * Stored in its own file, NUMBS_ACTION, separate from the user and promo files.
	 */
	private static final String PROPERTY_RELOAD = "reloadNeeded";

	public enum SGRowType {
		TOP,
		MIDDLE,
		BOTTOM,
	}

/**
 * Each call builds a new Typeface from the asset, so callers that call it repeatedly load the font
 * file again each time.
 */
public static Typeface getRoundedBoldFont(Context mContext) {
  return Typeface.createFromAsset(mContext.getAssets(), "fonts/HelveticaRounded-Bold.ttf");
}

public static Typeface getMediumFont(Context mContext) {
    return Typeface.createFromAsset(mContext.getAssets(), "fonts/helvetica_65_medium.ttf");
}

public static Typeface getRomanFont(Context mContext) {
    return Typeface.createFromAsset(mContext.getAssets(), "fonts/helvetica_55_roman.ttf");
}

/**
 * Returns true as soon as any network reported by getAllNetworkInfo is CONNECTED, and false when
 * the service or the array is null.
 */
public static boolean isOnline(Context mContext) {
	boolean isOnline = false;
	ConnectivityManager cm =
			(ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
	if (cm != null) {
		NetworkInfo[] info = cm.getAllNetworkInfo();
		if (info != null) {        
			for (int i = 0; i < info.length; i++) {
				if (info[i].getState() == NetworkInfo.State.CONNECTED) {
					isOnline = true;
					break;
				}
			}
		}
	}
	return isOnline;
}

/**
 * Masks out the size bits of screenLayout; the size constants rise from SMALL through NORMAL and
 * LARGE to XLARGE, so both LARGE and XLARGE screens count as tablets.
 */
public static boolean isTablet(Context mContext) {
	return (mContext.getResources().getConfiguration().screenLayout 
			& Configuration.SCREENLAYOUT_SIZE_MASK)
			>= Configuration.SCREENLAYOUT_SIZE_LARGE;
}

/**
 * Valida la existencia de la memoria externa SD
 * @return si o no
 */
public static boolean validarExistenciaSD() {

	File externalStorage = Environment.getExternalStorageDirectory();
	String path = externalStorage.getAbsolutePath();

	System.out.println("SD PATH = "+path);

	boolean existeExternalStorage = false;
	// Only a fully mounted card passes: read-only or removed media report other states and give
	// false, and the path above is only logged.
	if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
		existeExternalStorage = true;
	}

	return existeExternalStorage;
}

/**
 * Valida el espacio libre en la tarjeta SD
 * @return espacio libre en KB
 */
public static double espacioLibreSD() {

	StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
	// Doubles keep the product from overflowing int on large cards; for example, 1000 free blocks
	// of 4096 bytes give 4,096,000 / 1024 = 4000 KB.
	double sdAvailSize = (double)stat.getAvailableBlocks() * (double)stat.getBlockSize() / 1024;

	System.out.println("SD FREE SPACE = " + sdAvailSize + " KB");
	return sdAvailSize;
}
/**
 * Show dialog message
 * @param mContext
 * @param message
 */
public static void showDialog(Context mContext, String message) {
	// Dismisses any earlier alert first, because the static field is about to be replaced and the
	// old one would otherwise stay on screen untracked.
	dismissDialog();
	AlertDialog.Builder adb;
	// Any exception from building or showing the alert is only printed, so the caller gets no
	// signal that nothing appeared.
	try {
		adb = new AlertDialog.Builder(mContext)
		.setTitle(mContext.getString(R.string.app_name))
		.setMessage(message)
		.setPositiveButton(mContext.getString(R.string.str_accept), null);
		dialog = adb.create();
		dialog.show();
	} catch (Exception e) {
		e.printStackTrace();
	}
}

/**
 * Dismiss dialog if exists
 */
public static void dismissDialog() {
	if (dialog != null && dialog.isShowing()) {
		dialog.dismiss();
		dialog = null;
	}
}

/**
 * Connect and read web content through URL and return a String
 * @param jsonUrl
 * @return the response body, or null on failure
 */
public static String readDataFromServer(String jsonUrl) {
	StringBuilder builder = new StringBuilder();
	String responseFromServer = null;
	try {
		// The same 15-second limit applies both to opening the connection and to waiting between
		// reads.
		int timeout = 15000;
		HttpClient client = new DefaultHttpClient(); 
		HttpGet httpGet = new HttpGet(jsonUrl);
		HttpParams httpParams = new BasicHttpParams();
	    HttpConnectionParams.setConnectionTimeout(httpParams, timeout);
	    HttpConnectionParams.setSoTimeout(httpParams, timeout);
	    httpGet.setParams(httpParams);
		HttpResponse response = client.execute(httpGet);
		StatusLine statusLine = response.getStatusLine();
		int statusCode = statusLine.getStatusCode();
		// Only status 200 yields a body; every other status, and every exception caught below,
		// returns null.
		if (statusCode == 200) {
			HttpEntity entity = response.getEntity();
			InputStream content = entity.getContent();
			BufferedReader reader = new BufferedReader(new InputStreamReader(content));
			String line = null;
			// readLine strips line breaks, so a multi-line response comes back joined into a
			// single line.
			while((line = reader.readLine()) != null){
				builder.append(line);
			}
			responseFromServer = builder.toString();
		} else {
			System.out.println("Failed to download file");
		}
	} catch (SocketTimeoutException e) {
		e.printStackTrace();
		responseFromServer = null;
	}  catch (ConnectTimeoutException e) {
        e.printStackTrace();
        responseFromServer = null;
    } catch (InterruptedIOException e) {
        e.printStackTrace();
        responseFromServer = null;
    } catch (Exception e) {
		e.printStackTrace();
		responseFromServer = null;
	} 
	return responseFromServer;
}

/**
 * Shared by both progress variants: a non-null wm means an overlay is attached, and either dismiss
 * method removes whichever one was shown last.
 */
private static WindowManager wm;
private static LinearLayout ll_progress_window;

/**
 * Show progress window dialog without text
 * @param mContext
 */
public static void showProgressWindow(Context mContext) {
	// Full-width, content-height window centered on screen, dimming everything behind it to 80%
	// and keeping the screen on while shown.
	WindowManager.LayoutParams wlp = new WindowManager.LayoutParams();
	wlp.gravity = Gravity.CENTER;
	wlp.height = LayoutParams.WRAP_CONTENT;
	wlp.width = LayoutParams.FILL_PARENT;
    wlp.dimAmount = 0.80f;
	wlp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND |
	WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
	WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
	wlp.format = PixelFormat.RGBA_8888;
	wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
	LayoutInflater inflater = (LayoutInflater) 
	mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	View v = inflater.inflate(R.layout.progress_window_layout, null);
	ll_progress_window = (LinearLayout) v.findViewById(R.id.ll_progress);
	// Call a dismiss method before showing another overlay, because these fields hold only the
	// latest view and window manager.
	wm.addView(ll_progress_window, wlp);
}

/**
 * Dismiss progress window dialog
 */
public static void dismissProgressWindow() {
	// Clearing wm makes a second dismiss call a no-op.
	if (wm!= null) {
		wm.removeView(ll_progress_window);
		wm = null;
	}
}

/**
 * Show progress window dialog with an optional text
 * @param mContext
 * @param optionalMessage text to show, or an empty string to hide it
 */
public static void showTextProgressWindow(Context mContext, String optionalMessage) {
	WindowManager.LayoutParams wlp = new WindowManager.LayoutParams();
	wlp.gravity = Gravity.CENTER;
	wlp.height = LayoutParams.WRAP_CONTENT;
	wlp.width = LayoutParams.FILL_PARENT;
    wlp.dimAmount = 0.80f;
	wlp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND |
	WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
	WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
	wlp.format = PixelFormat.RGBA_8888;
	wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
	LayoutInflater inflater = (LayoutInflater) 
	mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	View v = inflater.inflate(R.layout.progress_text_window_layout, null);
	ll_progress_window = (LinearLayout) v.findViewById(R.id.ll_progress);
	TextView tv_text = (TextView) ll_progress_window.findViewById(R.id.tv_text);
	// optionalMessage must not be null; an empty string sets the text GONE so the spinner alone
	// takes the space.
	if (optionalMessage.equals("")) {
		tv_text.setVisibility(View.GONE);
	} else {
		tv_text.setTypeface(getRoundedBoldFont(mContext));
        tv_text.setText(optionalMessage);
	}
	ProgressBar progressBar = (ProgressBar) ll_progress_window.findViewById(R.id.progressBar);
	// Applies a white color filter in MULTIPLY mode to the spinner's indeterminate drawable.
	progressBar.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
	wm.addView(ll_progress_window, wlp);
}

/**
 * Dismiss progress window dialog
 */
public static void dismissTextProgressWindow() {
	// Works on the same fields as dismissProgressWindow, so the two dismiss methods are
	// interchangeable.
	if (wm != null) {
		wm.removeView(ll_progress_window);
		wm = null;
	}
}

/**
 * Obtiene el ancho de la pantalla del dispositivo en pixeles
 * @param mActivity La actividad de la clase que lo llama
 */
public static int getScreenWidth(Activity mActivity) {
	// Each call fills a fresh DisplayMetrics from the activity's default display; the height and
	// density helpers below do the same.
	DisplayMetrics metrics = new DisplayMetrics();
	mActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
	return metrics.widthPixels;
}

/**
 * Obtiene el alto de la pantalla del dispositivo en pixeles
 * @param mActivity
 * @return alto de la pantalla en pixeles
 */
public static int getScreenHeight(Activity mActivity) {
	DisplayMetrics metrics = new DisplayMetrics();
	mActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
	return metrics.heightPixels;
}

/** 
* Obtiene la densidad de puntos por pulgada de la pantalla del dispositivo
* @param mActivity
* @return dpi
*/
public static int getScreenDensity(Activity mActivity) {
	DisplayMetrics metrics = new DisplayMetrics();
	mActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
	return metrics.densityDpi;
}

/**
 * Return date difference between param date and actual date
 * @param dateStartString
 * @param difference_type 0 = seconds, 1 = minutes, 2 = hours, otherwise days
 * @return absolute difference in the requested unit
 */
@SuppressLint({ "SimpleDateFormat", "NewApi" })
public static int getDateDifference(String dateStartString, int difference_type) {
String format = "yyyy-MM-dd HH:mm:ss";
SimpleDateFormat outputFormat = new SimpleDateFormat(format);
// Current time is formatted and parsed back so that, like the start string, it drops milliseconds
// and uses the default time zone.
String currentTimeString = new SimpleDateFormat(format).format(new Date());
long diffIn = 0;
try {
	Date startDate = outputFormat.parse(dateStartString);
	Date endDate = outputFormat.parse(currentTimeString);
	// Any type other than 0, 1 or 2 falls through to days; a start time in the future gives a
	// negative value here.
	if (difference_type == 0) {
		diffIn = TimeUnit.MILLISECONDS.toSeconds(endDate.getTime() - startDate.getTime());
	} else if (difference_type == 1) {
		diffIn = TimeUnit.MILLISECONDS.toMinutes(endDate.getTime() - startDate.getTime());
	} else if (difference_type == 2) {
		diffIn = TimeUnit.MILLISECONDS.toHours(endDate.getTime() - startDate.getTime());
	} else {
		diffIn = TimeUnit.MILLISECONDS.toDays(endDate.getTime() - startDate.getTime());
	}
} catch (ParseException e) {
	e.printStackTrace();
} catch (Exception e) {
	e.printStackTrace();
}
// TimeUnit has already truncated toward zero. Math.round takes the long as a float, so it changes
// nothing below 2^24 (about 194 days in seconds), and abs makes a start time in the future count the
// same as one in the past. For example, a start 90 seconds ago gives 90 for type 0 and 1 for type 1.
// If the string fails to parse, diffIn stays 0.
return (int) Math.abs(Math.round(diffIn));
}

@SuppressLint("SimpleDateFormat")
private String getCurrentDate() {
	// Formats the current local time in the same pattern that getDateDifference parses.
	Calendar calendar = Calendar.getInstance(Locale.getDefault());
	Date currentLocalTime = calendar.getTime();
	DateFormat date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	String localTime = date.format(currentLocalTime);
	return localTime;
}

public static String getTimeZoneName() {
	// Returns the ID string of the device's default time zone, not a display name or an offset.
	TimeZone local = TimeZone.getDefault();
	return local.getID();
}

public static int randomNumber(int base) {
	int num = 0;
	if (base>1) {
		// Math.random gives [0,1), so results run from 0 to base-1 with both ends half as likely;
		// for base 3, values below 0.5 give 0, values from 0.5 to under 1.5 give 1 and the rest
		// give 2, i.e. 1/4, 1/2, 1/4. Any base of 1 or less returns 0.
		num = (int) Math.round(Math.random()*(base-1));
	}
	return num;
}

public static boolean isNumeric(String cadena){
	boolean esNumero = true;
	try {
		// Accepts only what Integer.parseInt accepts: an optional sign and decimal digits within
		// int range, so "12.5", "", null and 2147483648 all give false.
		Integer.parseInt(cadena);
		} catch (NumberFormatException nfe){
			esNumero = false;
		}
	System.out.println("esNumero? = "+esNumero);
	return esNumero;
	}

/** 
* Obtiene el número de ocurrencias de un patrón determinado en una cadena
* @param cadena
* @param patron
* @return int cant 
*/
public static int countOccurrences(String cadena, String patron){
	int cant = 0;
	// Cuts the string just past each match and searches again, so matches never overlap: "aaaa"
	// with "aa" counts 2, not 3.
	while(cadena.indexOf(patron)>-1){
		cadena = cadena.substring(cadena.indexOf(patron) + patron.length(), cadena.length());
		cant++;
	}
	return cant;
} 

/**
 * Guarda la información del usuario registrado o iniciado sesión
 * @param id
 * @param username
 * @param type
 * @param spr
 */
public static void saveUserInfo(String id, String username, String type, SharedPreferences spr) {
	SharedPreferences.Editor editor = spr.edit();
	editor.putString("id_user", id);
	editor.putString("username", username);
	editor.putString("type", type);
	// commit writes synchronously, so the values are on disk when this returns.
	editor.commit();
}

public static void deleteLocalInfo(Context mContext) {
    // Promo flags live in the PROMO_DATE file, so they are cleared separately before the user
    // keys.
    removePremiumItems(mContext);
	SharedPreferences spr = mContext.getSharedPreferences(USER_NUMBS, Context.MODE_PRIVATE);
	SharedPreferences.Editor editor = spr.edit();
	editor.remove("id_user");
	editor.remove("username");
	editor.remove("fb_id");
	editor.remove("type");
	editor.commit();
}

public static String getFacebookId(Context mContext) {
	SharedPreferences spr = mContext.getSharedPreferences(USER_NUMBS, Context.MODE_PRIVATE);
	// An empty string means no id has been stored; the getters below use the same default.
	return spr.getString("fb_id", "");
}

public static String getUserId(Context mContext) {
	SharedPreferences spr = mContext.getSharedPreferences(USER_NUMBS, Context.MODE_PRIVATE);
	return spr.getString("id_user", "");
}

public static String getUsername(Context mContext) {
	SharedPreferences spr = mContext.getSharedPreferences(USER_NUMBS, Context.MODE_PRIVATE);
	return spr.getString("username", "");
}

public static boolean isPremiumUser(Context mContext) { 
	SharedPreferences spr = mContext.getSharedPreferences(USER_NUMBS, Context.MODE_PRIVATE);
	return spr.getBoolean("isPremium", false);
}

public static boolean isSoundEnabled(Context mContext) {
  	SharedPreferences spr = PreferenceManager.getDefaultSharedPreferences(mContext);
  	// Read from the app's default preferences rather than USER_NUMBS, with sound on when the key
  	// is missing.
  	return spr.getBoolean("sounds", true);
}

public static String getInvitationType(Context mContext) {
    // Either a premium account or the unlimited-invitations promo flag is enough for "premium".
    return (isPremiumUser(mContext) || hasPromoUnlimitedInvitations(mContext) ? "premium" : "free");
}

public static void didDisplayPromoDialog(Context mContext, boolean didShow) {
    SharedPreferences spr = mContext.getSharedPreferences(PROMO_DATE, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = spr.edit();
    editor.putBoolean("promo_dialog", didShow);
    editor.commit();
}

public static boolean promoDialogDisplayed(Context mContext) {
    SharedPreferences spr = mContext.getSharedPreferences(PROMO_DATE, Context.MODE_PRIVATE);
    return spr.getBoolean("promo_dialog", false);
}

/**
 * Matches the exact, case-sensitive labels below; each call can only set one flag to true, never
 * clears one, and an unknown label commits no change.
 */
public static void setPromoDateItems(Context mContext, String availableItem) {
	SharedPreferences spr = mContext.getSharedPreferences(PROMO_DATE, Context.MODE_PRIVATE);
	SharedPreferences.Editor editor = spr.edit();
	if (availableItem.equals("Unlimited friends invitation")) {
		editor.putBoolean(UNLIMITED_INVITATIONS, true);
	}
	if (availableItem.equals("Practice mode")) {
		editor.putBoolean(PRACTICE_MODE, true);
	}
	if (availableItem.equals("No ads")) {
		editor.putBoolean(NO_ADS, true);
	}
	if (availableItem.equals("Statistics")) {
		editor.putBoolean(STATISTICS, true);
	}
	editor.commit();
}

/**
 * All four promo readers default to false when the flag was never set.
 */
public static boolean hasPromoPracticeMode(Context mContext) {
	SharedPreferences spr = mContext.getSharedPreferences(PROMO_DATE, Context.MODE_PRIVATE);
	return spr.getBoolean(PRACTICE_MODE, false);
}

public static boolean hasPromoUnlimitedInvitations(Context mContext) {
	SharedPreferences spr = mContext.getSharedPreferences(PROMO_DATE, Context.MODE_PRIVATE);
	return spr.getBoolean(UNLIMITED_INVITATIONS, false);
}

public static boolean hasPromoNoAds(Context mContext) {
	SharedPreferences spr = mContext.getSharedPreferences(PROMO_DATE, Context.MODE_PRIVATE);
	return spr.getBoolean(NO_ADS, false);
}

public static boolean hasPromoStatistics(Context mContext) {
	SharedPreferences spr = mContext.getSharedPreferences(PROMO_DATE, Context.MODE_PRIVATE);
	return spr.getBoolean(STATISTICS, false);
}

/**
 * Removes only the four item flags; promo_dialog stays, so a displayed promo dialog remains marked
 * as shown.
 */
public static void removePremiumItems(Context mContext) {
    SharedPreferences spr = mContext.getSharedPreferences(PROMO_DATE, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = spr.edit();
    editor.remove(UNLIMITED_INVITATIONS);
    editor.remove(PRACTICE_MODE);
    editor.remove(NO_ADS);
    editor.remove(STATISTICS);
    editor.commit();
}

public static void storeReloadProperty(Context mContext) {
	SharedPreferences spr = mContext.getSharedPreferences("NUMBS_ACTION", Context.MODE_PRIVATE);
	SharedPreferences.Editor editor = spr.edit();
	// Only ever set to true in the shown code; isReloadNeeded reports false until this has run.
	editor.putBoolean(PROPERTY_RELOAD, true);
	editor.commit();
}

public static boolean isReloadNeeded(Context mContext) {
	SharedPreferences spr = mContext.getSharedPreferences("NUMBS_ACTION", Context.MODE_PRIVATE);
	return spr.getBoolean(PROPERTY_RELOAD, false);
}

public static String sendPostRequest(String url,List<NameValuePair> params){
//reads the response string via POST method from the given url, empty on failure
	String responseBody="";
	   try{
	       HttpParams httpParameters = new BasicHttpParams();
	       // Both the connect and the read limits are 40 seconds, longer than the 15 used by
	       // readDataFromServer.
	       int timeoutConnection = 40000;
	       HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
	       int timeoutSocket = 40000;
	       HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
	       HttpPost httpPost = new HttpPost(url);
	       // Parameters are form-encoded with the entity's default charset, while the response
	       // below is decoded as UTF-8.
	       httpPost.setEntity(new UrlEncodedFormEntity(params));
	       HttpClient httpClient = new DefaultHttpClient(httpParameters);
	       // The status code is not checked, so an error page's body is returned as if it were a
	       // normal response.
	       HttpResponse response = httpClient.execute(httpPost);
	       BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
	       String sResponse;
	       StringBuilder s = new StringBuilder();
	       while ((sResponse = reader.readLine()) != null) {
	            s.append(sResponse);
	       }
	       // Appending an empty string converts the builder to a String; on any exception the
	       // empty initial value is returned instead.
	       responseBody = s + "";
	   }catch(ClientProtocolException e){
	       e.printStackTrace();
	   } catch(IOException e){
	       e.printStackTrace();
	   }catch (Exception e) {
	       e.printStackTrace();
	   }
	   return responseBody;
	}

public static String performXOR(String input, int key) {
	char[] charArray = input.toCharArray();
	for (int line = 0; line < charArray.length; line++) {
		// The compound assignment narrows to char, so only the low 16 bits of key take part; for
		// example 'A' (65) with key 1 gives '@' (64), and XORing again with the same key restores
		// the input.
		charArray[line] ^= key; // ^= means XOR,then assign the result
	}
	return String.valueOf(charArray);
}

}
