/*
 * Logs the device into a Wi-Fi hotspot portal over HTTP and reports each outcome as a
 * notification. LoginIntoWiPS runs HandleLoginProcess on a background thread. On Android 5.0 and
 * later, that method first binds the process to a connected Wi-Fi network, then calls Login up to
 * tryCount times. Login fetches the portal page and takes the ta_id from it, and postData posts
 * the stored credentials together with cookies built from that id. showStatusMessageFromSite turns
 * the response's status div into a notification and reports whether such a div was found. Every
 * request shares the static cookieStore, so cookies from earlier responses and from postData are
 * sent with later requests.
 */
package de.miteto.wips;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class WiPS {

	private static final String TAG = "WiPS";
	public static final String LOGIN_URL = "https://hotspot.internet-for-guests.com/logon/cgi/index.cgi?mobile=1";
	public static final String LOGOUT_URL = "https://hotspot.internet-for-guests.com/logon/cgi/index.cgi?logoff=1";
	
	/**
	 * Up to three Login attempts per run, with a 2000 ms pause after each failure and before the
	 * first attempt of a run that is not direct.
	 */
	private static final int tryCount = 3;
	private static final int waitingTimeBetweenTry = 2000;
	
	/**
	 * Shared by every request and thread for the life of the process, so portal cookies from the
	 * GET accompany the later POST.
	 */
	static CookieStore cookieStore = new BasicCookieStore();
	
	private static Thread loginThread = null;


	/**
	 * Captures the value attribute after ta_id up to the next double quote; value="abc def" yields
	 * "abc def".
	 */
	static Pattern getTanId = Pattern.compile("ta_id\" value=\"([^\\\"]*)");
	/**
	 * Splits at the first space: "abc def ghi" gives "abc" and "def ghi"; a value with no space
	 * does not match.
	 */
	static Pattern getTanIdInParts = Pattern.compile("([^\\s]*) (.*)");
	/**
	 * The lazy group stops at the first closing div, so a nested div's opening tag is captured and
	 * later removed by getDivStuff.
	 */
	static Pattern getResultStatus = Pattern.compile("<div id=\"status\">(.*?)<\\/div>", Pattern.MULTILINE);
	/**
	 * Keeps everything after the first div tag that has a class; <div class="m">Welcome yields
	 * "Welcome".
	 */
	static Pattern getDivStuff = Pattern.compile("<div class=.*?>(.*)", Pattern.MULTILINE);


	/**
	 * Only one login thread runs at a time; a newer call interrupts the previous one, which ends
	 * at its next wait, before starting its own.
	 */
	public synchronized static void LoginIntoWiPS(final Context context, final boolean directLogin){	
		if(loginThread != null)
			loginThread.interrupt();
		
		loginThread = new Thread() {
			@Override
			public void run() {
				try {
					// A login that is not direct waits 2 s before its first attempt.
					if(!directLogin)
						Thread.sleep(waitingTimeBetweenTry);
					
					HandleLoginProcess(context);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// Cleared on every exit path so the next call does not interrupt a thread that has
				// already finished; an interrupted older thread leaves the newer one in place.
				synchronized (WiPS.class) {
					if(loginThread == this)
						loginThread = null;
				}
			}
		};
		loginThread.start();
	}

	/**
	 * Starts the login process
	 */
	private static void HandleLoginProcess(Context context) throws InterruptedException {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

			Network[] networks = connectivityManager.getAllNetworks();
            for (int i=0; i<networks.length; i++) {
            	Network network = networks[i];
                NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);
                // The first connected Wi-Fi network becomes the process default, so later HTTP
                // requests go over it; if none is found, the default stays unchanged.
                if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
    				if(networkInfo.getState().equals(NetworkInfo.State.CONNECTED)) {
    					connectivityManager.setProcessDefaultNetwork(network);
    					break;
    				}
                }
            };

			
			
			
			// A failed attempt also sleeps after the last try, so three failures wait 6 s in all,
			// plus 2 s up front when the login is not direct.
			for (int i=0; i<tryCount; i++) {
				Log.v(TAG, "Try: " + (i+1));
				if(Login(context)) {
					Log.v(TAG, "Logged in!");
					break;
				} else {
					Thread.sleep(waitingTimeBetweenTry);
				}
			}
		
			
		} else {			
			// Before Android 5.0 the same retry loop runs without choosing a network.
			for (int i=0; i<tryCount; i++) {
				Log.v(TAG, "Try: " + (i+1));
				if(Login(context)) {
					Log.v(TAG, "Logged in!");
					break;
				} else {
					Thread.sleep(waitingTimeBetweenTry);
				}
			}
		}
	}


	public static void LogoutWiPS(final Context context){
		// This thread is not stored in loginThread, so it can run at the same time as a login.
		new Thread() {
			@Override
			public void run() {
				Logout(context);
			}
		}.start();
	}


	/**
	 * This function logs out the current user out of the network
	 * 
	 * @param context required for the Result-Notification
	 */
	private static void Logout(Context context) {
		try {
			String result = performWebRequest(LOGOUT_URL);
			// The returned success flag is ignored here; a page without a status div is shown as
			// its whole text.
			showStatusMessageFromSite(context, result, "Already logged out");
		} catch (IOException e) {
			e.printStackTrace();
			NotificationManagerWiPS.getInstance(context)
			.ShowMessage(context.getString(R.string.app_name), 
					e.getLocalizedMessage(), 
					e.getLocalizedMessage());
		}		
	}


	/** 
	 * This function logs in a user into the network
	 * 
	 * @param context required for preferences and system services
	 * @return !IMPORTANT! is true when it successfully logged in not... when there was an error
	 */
	private static boolean Login(Context context)
	{
		// Starts as true so that a page without a ta_id, treated as already logged in, ends the
		// retry loop.
		boolean successful_login = true;

		String website_data = "";
		try {
			website_data = performWebRequest(LOGIN_URL);

		} catch (IOException e) {
			NotificationManagerWiPS.getInstance(context)
			.ShowMessage(context.getString(R.string.app_name), 
					e.getLocalizedMessage(), 
					e.getLocalizedMessage());

			// A failed fetch, including an HTTP error status, is shown to the user and counts as a
			// failed try.
			return false;
		}       

		//Regex für ta_id
		Matcher m = getTanId.matcher(website_data); 

		if (m.find())
		{
			String ta_id = m.group(1); 

			SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
			// Empty strings are sent when no credentials are stored.
			String username = mPrefs.getString("username", "");
			String password = mPrefs.getString("password", "");

			List<NameValuePair> nValuePairs = new ArrayList<NameValuePair>();
			nValuePairs.add(new BasicNameValuePair("ta_id", ta_id));
			nValuePairs.add(new BasicNameValuePair("uid", username));
			nValuePairs.add(new BasicNameValuePair("pwd", password));
			nValuePairs.add(new BasicNameValuePair("voucher_logon_btn", "Anmeldung"));

			Log.v(TAG, ta_id);

			successful_login = postData(context, LOGIN_URL, nValuePairs, ta_id, username);
		}
		else
		{
			//Already logged in
			showStatusMessageFromSite(context, website_data, "Already logged in");
		}

		return successful_login;
	}



	private static HttpClient GetHttpClient()
	{		
		HttpParams httpParams = new BasicHttpParams();
		// Sets a 5 s connection timeout; each request builds its own client and shuts it down
		// afterwards.
		HttpConnectionParams.setConnectionTimeout(httpParams, 5000);
		return new DefaultHttpClient(httpParams);
	}

	private static String performWebRequest(String URL) throws IOException {

		HttpClient httpclient = GetHttpClient();		
		HttpContext localContext = new BasicHttpContext();
		localContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
		HttpGet httpget = new HttpGet(URL);

		ResponseHandler<String> responseHandler = new BasicResponseHandler();

		//Execute and get the response.
		String website_data;
		try {
			// BasicResponseHandler returns the body as a String and throws an IOException subtype
			// for status codes of 300 and above.
			website_data = httpclient.execute(httpget, responseHandler, localContext);
		} finally {
			// Shutting down in finally releases the connection even when execute throws.
			httpclient.getConnectionManager().shutdown();
		}


		return website_data;
	}

	public static boolean postData(Context context, String url, List<NameValuePair> nameValuePairs, String tan, String username)
	{
		boolean successful_login = true;

		try{            
			// A ta_id of "abc def" sets the LGNSID cookie to "abc" and the ta_id cookie to "def";
			// without a space both cookies are empty.
			Matcher get_tan_in_parts = getTanIdInParts.matcher(tan);

			String tan_id_part_1="";
			String tan_id_part_2="";

			if (get_tan_in_parts.find()) {        	       			
				tan_id_part_1 = get_tan_in_parts.group(1);
				tan_id_part_2 = get_tan_in_parts.group(2);
			}
			
			cookieStore.addCookie(new BasicClientCookie("use_mobile_interface", "1"));
			cookieStore.addCookie(new BasicClientCookie("ta_id", tan_id_part_2));
			cookieStore.addCookie(new BasicClientCookie("LGNSID", tan_id_part_1));
			cookieStore.addCookie(new BasicClientCookie("last_username", username));
			cookieStore.addCookie(new BasicClientCookie("lang", "de_DE"));
			

			HttpClient httpclient = GetHttpClient();		
			HttpContext localContext = new BasicHttpContext();
			localContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
			HttpPost httppost = new HttpPost(url);
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			ResponseHandler<String> responseHandler = new BasicResponseHandler();

			//Execute and get the response.
			String website_data;
			try {
				website_data = httpclient.execute(httppost, responseHandler, localContext);
			} finally {
				httpclient.getConnectionManager().shutdown();
			}

			// Success only means the response contained a status div, whatever its text says.
			successful_login = showStatusMessageFromSite(context, website_data, "Already logged in");
		}
		catch(Exception e) 
		{
			// Any failure, whether from encoding, network or HTTP status, counts as a failed try.
			e.printStackTrace();
			successful_login = false;
		}
		
		return successful_login;
	}

	/**
	 * This functions Shows the Message from the WebSite in a
	 * notification to the User
	 * 
	 * @param website_data
	 * @param defaultText message if nothing was found
	 */
	private static boolean showStatusMessageFromSite(Context context, String website_data, String defaultText)
	{    
		String Ticker = "";
		String Title = "";
		boolean successful_operation = false;


		// Tabs and newlines are removed so that the status regex, whose dot does not match line
		// breaks, can span the page's original lines.
		String replaced = website_data.replace("\t", "").replace("\n", "");
		
		Matcher get_result_status = getResultStatus.matcher(replaced);

		if(get_result_status.find())
		{        
			String error_description = get_result_status.group(1);
			error_description = error_description.trim();
			// A status div holding <div class="m">Welcome yields "Welcome"; one holding only plain
			// text yields "", so defaultText is shown instead.
			error_description = getDivContent(error_description);
			successful_operation = true;
			String errorText = defaultText;

			if (!error_description.equals(""))
			{
				errorText = error_description;        
			} 

			Ticker = "WiPS: " + " - " + errorText;
			Title = "WiPS: " + errorText;
		}
		else //if no "status id was found" the ticker will show the whole webdata
		{
			// With no status div, the whole flattened page becomes the notification text and the
			// result stays false.
			Ticker = "WiPS: " + " - " + replaced;
			Title = "WiPS: " + replaced;
		}

		String txt_app_name = context.getString(R.string.app_name);
		NotificationManagerWiPS.getInstance(context).ShowMessage(txt_app_name, Ticker, Title);


		return successful_operation;
	}


	/**
	 * This functions tries to extract the div information whitin an html page
	 */
	public static String getDivContent(String message)
	{        
		// Stays empty when the message contains no div tag with a class.
		String return_value = "";

		Matcher get_div_content = getDivStuff.matcher(message);

		if(get_div_content.find())
		{        
			return_value = get_div_content.group(1);
			return_value = return_value.trim();            
		}

		return return_value;
	}
}
