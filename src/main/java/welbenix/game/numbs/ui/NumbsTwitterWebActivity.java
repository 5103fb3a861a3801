package welbenix.game.numbs.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import welbenix.game.numbsandroid.R;

public class NumbsTwitterWebActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_activity);
		
		mIntent = getIntent();
		String url = (String)mIntent.getExtras().get("URL");
		
		WebView webView = (WebView)findViewById(R.id.webview);
		
		webView.setWebViewClient(new WebViewClient()
		{
		    @Override
		    public boolean shouldOverrideUrlLoading(WebView view, String url)
		    {
		    	boolean res = false;
		    	
		    	  // contains matches the callback prefix anywhere in the URL, not only at its
		    	  // start.
		    	  if (url.contains("oauth://T4JNumbs"))
		    	  {
		    		  // getQueryParameter yields null when the parameter is absent, and that null
		    		  // is put into the result.
		    		  String oauthVerifier = Uri.parse(url).getQueryParameter("oauth_verifier");
		    		  		    		  
		    		  mIntent.putExtra("oauth_verifier", oauthVerifier);
		       		  setResult(RESULT_OK, mIntent);  
		      		  finish();
		   
		      		 // Returning true stops the WebView from loading the callback URL itself;
		      		 // other URLs return false and load normally.
		      		 res = true;
		    	  }
		       
		          return res;
		   	}
		});

		
		webView.loadUrl(url);
	}
	
	
	/**
	 * The launching intent is reused as the result, so the caller gets back its own extras plus
	 * oauth_verifier.
	 */
	Intent mIntent;
}
