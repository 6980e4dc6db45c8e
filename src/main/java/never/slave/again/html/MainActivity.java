/*
 * Hosts an HTML editing page in a WebView and feeds it files and images the user picks. onCreate
 * restores the last document from shared preferences into WebAppInterface.html, loads the editor
 * page and registers the JavaScript bridge. Pickers start either from the two buttons or from
 * bridge calls, and onActivityResult reads the chosen file into WebAppInterface.html or
 * WebAppInterface.html64. The static done flag is the handshake with the bridge: it is cleared
 * before a picker opens and set once a result is handled, which releases bridge calls that are
 * polling for it. Pause, stop, back and exit all write the current document back to preferences.
 */
package never.slave.again.html;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Toast;

import com.millennialmedia.android.MMAd;
import com.millennialmedia.android.MMInterstitial;
import com.millennialmedia.android.MMRequest;
import com.millennialmedia.android.RequestListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URISyntaxException;
import java.util.Enumeration;

public class MainActivity extends Activity {


	/**
	 * Request codes that onActivityResult switches on; RESULT_LOAD_IMG and FILE_SELECT_CODE_IMG
	 * share one branch and differ only in where the file path comes from.
	 */
	private static final int FILE_SELECT_CODE = 0;
	private static final int RESULT_LOAD_IMG = 10;
	private static final int FILE_SELECT_CODE_IMG = 650;
	private static final int FILEEXPLORE_CODE = 890;
	private static final int FILEEXPLORE_CODE_HTML = 3420;
	static WebView webView;
	private WebSettings settings;
	/**
	 * Set to this only in the wi-fi branch of onCreate; the picker launchers and result handlers
	 * use it as their Context.
	 */
	private MainActivity activity;
	private String oldText;
	private Button chooserButton;
	private View explorerButton;
	/**
	 * Filesystem path of the last picked file, filled either from getPath or from
	 * MyFileExplore.chooseFilePath depending on the request code.
	 */
	private String path;
	/**
	 * Created inside runOnUiThread callbacks. Because onActivityResult already runs on the UI
	 * thread, those callbacks run at once, so the dialog exists before the later dismiss calls.
	 */
	private ProgressDialog progress;
	/**
	 * Written from the UI thread and read by bridge methods polling on a background thread; false
	 * means a picker result is still pending.
	 */
	public static boolean done=false;
  	/**
  	 * Only tested for null in onCreate, to decide whether the editor is set up at all.
  	 */
  	private String ip;
  	private WebViewClient webViewClient;
  	
  	private int ads=0;
  
	/**
	 * Opens MyFileExplore for an image; the result comes back under RESULT_LOAD_IMG, where the
	 * path is read from MyFileExplore.chooseFilePath rather than from the returned Uri.
	 */
	public void openImgPicker(){
		done=false;
		Intent newIntent = new Intent(activity, MyFileExplore.class);
		startActivityForResult(newIntent, RESULT_LOAD_IMG);
	} 

	
	 @Override
	    protected void onPause() {
	        storeOldText();
	        super.onPause();
	    }
	
	/**
	 * Persists the bridge's current document under key oldText so the next onCreate restores it.
	 * commit writes synchronously, which matters because callers such as onBackPressed end the
	 * process right after.
	 */
	private void storeOldText() {
		ads=0;
		SharedPreferences prefs = getSharedPreferences("oldText", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("oldText", WebAppInterface.html);
        editor.commit();
		
	}

	
	@Override
	public void onBackPressed() {
		storeOldText();
		// Ends the process instead of finishing the activity, so the save above must complete
		// first.
		System.exit(0);
	}
	@Override
	protected void onStop() {
		storeOldText();
		super.onStop();
	}
	
	/**
	 * Walks every interface and returns the first non-loopback address as text, IPv4 or IPv6
	 * alike; with only loopback present, or if enumeration throws, it returns null.
	 */
	public static String getLocalIpAddress(){
  	try {
     for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
         NetworkInterface intf = en.nextElement();
         for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
             InetAddress inetAddress = enumIpAddr.nextElement();
             if (!inetAddress.isLoopbackAddress()) { return inetAddress.getHostAddress(); }
         }
     }
 } catch (Exception ex) { 	Log.e("wifi", ex.toString()); 	}
 return null;
  }

	/**
	 * Hands the file written by WebAppInterface.doHtml to whichever external app handles
	 * text/html, like the showfile menu item.
	 */
	public void showFile() throws IOException{
		File htmlFile=new File("/sdcard/newFile.html");
		Intent i = new Intent();
		i.setAction(android.content.Intent.ACTION_VIEW);
		i.setDataAndType(Uri.fromFile(htmlFile), "text/html");
		startActivity(i);
	}
	
	 /**
	  * System content picker whose result returns under FILE_SELECT_CODE; any MIME type is
	  * offered, and the html check happens only after selection.
	  */
	 private void showFileChooser() {
	        Intent intent = new Intent(Intent.ACTION_GET_CONTENT); 
	        intent.setType("*/*"); 
	        intent.addCategory(Intent.CATEGORY_OPENABLE);

	        try {
	            startActivityForResult(
	                    Intent.createChooser(intent, "Select a file html"),
	                    FILE_SELECT_CODE);
	        } catch (android.content.ActivityNotFoundException ex) {
	            Toast.makeText(this, "Please install a File Manager.", 
	                    Toast.LENGTH_SHORT).show();
	        }
	    }
	 
	 /**
	  * Same picker for images, used by the bridge; done is cleared before launch so the polling
	  * bridge call waits for the FILE_SELECT_CODE_IMG result.
	  */
	 private void showFileChooserImage() {
	        Intent intent = new Intent(Intent.ACTION_GET_CONTENT); 
	        intent.setType("*/*"); 
	        intent.addCategory(Intent.CATEGORY_OPENABLE);

	        try {
	        	done=false;
	            startActivityForResult(
	                    Intent.createChooser(intent, "Select a jpg/png"),
	                    FILE_SELECT_CODE_IMG);
	        } catch (android.content.ActivityNotFoundException ex) {
	            Toast.makeText(this, "Please install a File Manager.", 
	                    Toast.LENGTH_SHORT).show();
	        }
	    }
	 
	 /**
	  * Explorer for an HTML document; the result returns under FILEEXPLORE_CODE_HTML, which both
	  * the button and the bridge method of the same name rely on.
	  */
	 public void openFileManagerHtml(){
		 done=false;
		 Intent newIntent = new Intent(activity, MyFileExplore.class);
		 startActivityForResult(newIntent, FILEEXPLORE_CODE_HTML);
	 }
	    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	     
		ip = getLocalIpAddress();
		
		setContentView(R.layout.activity_main);
		SharedPreferences prefs = getSharedPreferences("oldText", MODE_PRIVATE);
		// The second argument is only the first-run document; afterwards whatever storeOldText
		// saved is used. Copying it into WebAppInterface.html lets page scripts read it through
		// getPastText.
		oldText = prefs.getString("oldText","<html><body><p>image sample <img src=\"http://www.sample-host.example/images/sirmione.jpg\" width=\"104\" height=\"142\"></p><br/><h1>This is heading 1</h1><h2>This is heading 2</h2><h3>This is heading 3</h3><h4>This is heading 4</h4><h5>This is heading 5</h5><h6>This is heading 6</h6><p>This is a paragraph.</p><p>This is a paragraph.</p></body></html>");
	    WebAppInterface.html=oldText;
	    
	
        // The interstitial is fetched now and displayed from the listener once the request
        // completes, so it appears whenever loading finishes rather than at a fixed point.
        final MMInterstitial interstitial = new MMInterstitial(this);
        MMRequest request = new MMRequest();
        interstitial.setMMRequest(request);
        interstitial.setApid("YOUR_APID"); // place this value in here
        interstitial.fetch();
    	
        interstitial.setListener(new RequestListener.RequestListenerImpl() {

			@Override
			public void requestCompleted(MMAd ad) {
				interstitial.display();
				
			}
		});
        ads++;
	    
		webView = findViewById(R.id.webView2);
		settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setBuiltInZoomControls(true);
		settings.setSupportMultipleWindows(false);
		settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		settings.setLoadsImagesAutomatically(true);
		settings.setSavePassword(false);
		settings.setUseWideViewPort(true);
		settings.setDatabaseEnabled(true);
		settings.setSaveFormData(false);
		settings.setDomStorageEnabled(true);
		settings.setAppCacheEnabled(true);
		settings.setAppCachePath("");
		settings.setAppCacheMaxSize(2*1024*1024);
		
        webView.setInitialScale(150);
        settings.setSupportZoom(true);
		
		// No non-loopback address is taken as no network. A static notice page is shown, and
		// neither the buttons nor the JavaScript bridge are wired, so nothing else on this screen
		// works until restart.
		if(ip ==null){
			Toast.makeText(getApplicationContext(), "Please open wifi connection.", Toast.LENGTH_LONG).show();
			 webView.loadData("<html><body><br><p><b>Did you open wi-fi connection?</p><p>After that restart this app.</p></body></html>", "text/html; charset=UTF-8", null);
				}else{
			 webView.loadUrl("https://www.sample-host.example/html.html"); 
		   	chooserButton=findViewById(R.id.buttonStart);
		   	chooserButton.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View view) {
					showFileChooser();
					
				}
			});
		   	
		   	explorerButton=findViewById(R.id.buttonStart2);
		   	explorerButton.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View view) {
					openFileManagerHtml();
					
				}
			});
	        // Page scripts reach this bridge as the global Android object, which needs the
	        // JavaScript setting enabled above.
	        webView.addJavascriptInterface(new WebAppInterface(this), "Android");
			
		
		      
		      activity=this;
		      webView.setWebChromeClient(new WebChromeClient() {
		          // WebView reports 0 to 100 while the activity progress bar runs 0 to 10000,
		          // hence the factor: 57 becomes 5700, and 100 becomes 10000, at which point the
		          // title is restored.
		          public void onProgressChanged(WebView view, int progress) {
		        	  		MainActivity.this.activity.setTitle(" loading ...");
		              MainActivity.this.activity.setProgress(progress * 100);
		            if (progress == 100) {
		            	MainActivity.this.activity.setTitle(R.string.app_name);
		            }
		          }
		        });
		    
		      
			}
	}

	/**
	 * Runs on the UI thread when a picker returns. Every image and explorer-HTML branch ends by
	 * setting done to true, whether on success, rejection, failure or cancel, so a bridge call
	 * waiting on it always returns.
	 */
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
	     switch (requestCode) {
	     case FILE_SELECT_CODE:
	    	 if(resultCode==Activity.RESULT_OK){
				// The loading page stays shown if the file is rejected below, since that path
				// returns without loading anything else.
				webView.loadUrl("https://www.sample-host.example/loading.html");
			    Uri uri = data.getData();
				try{
				    // getPath can return null for an unsupported Uri; the indexOf call then
				    // throws, and the catch shows the error toast.
				    path = getPath(getApplicationContext(), uri);
				    // Substring check anywhere in the path, not only the extension:
				    // /docs/page.html and /html/notes.txt both pass, while /docs/page.htm does
				    // not.
				    if(path.indexOf("html")==-1){
				    	Toast.makeText(getApplicationContext(),"Select html,please",Toast.LENGTH_SHORT).show();
				    	return;
				    }
					
				    activity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							progress=new ProgressDialog(activity);
							progress.setTitle("Loading");
							progress.setCanceledOnTouchOutside(false);
							progress.setMessage("Wait, please...");
							progress.show();
							
						}
					});
				    
				    String html=TxtToPdf.convertToString(path);
	
				    // The new text is stored before the asset page loads, so any getPastText call
				    // that page makes already sees it; the buttons are hidden once a document is
				    // open.
				    WebAppInterface.html=html;
				    chooserButton.setVisibility(View.INVISIBLE);
				    explorerButton.setVisibility(View.INVISIBLE);
				    webView.loadUrl("file:///android_asset/Default.htm");
					
				    progress.dismiss();
				    done=true;
				}catch(Exception e){
					Toast.makeText(activity, "Too hard mate,sorry ", Toast.LENGTH_LONG).show();
					if(progress!=null){
						progress.dismiss();
					}
				}
			}
			break ;
	     
	     case RESULT_LOAD_IMG:
		     case FILE_SELECT_CODE_IMG:
		    	 if(resultCode==Activity.RESULT_OK){
					try{
						done=false;
					    Uri uri = data.getData();
		    	
					    // Explorer picks leave their path in MyFileExplore.chooseFilePath, while
					    // system picker picks need the Uri resolved through getPath.
					    if(requestCode==RESULT_LOAD_IMG){
						    path = MyFileExplore.chooseFilePath;
					    }else{
						    path = getPath(getApplicationContext(), uri);
					    }
					    
					    // Case-insensitive substring test: photo.JPG and x.png pass, but
					    // photo.jpeg fails because it contains neither jpg nor png.
					    if(path.toLowerCase().indexOf("jpg")==-1 && path.toLowerCase().indexOf("png")==-1){
					    	Toast.makeText(activity, "Choose a png/jpg,please", Toast.LENGTH_LONG).show();
					    	// Clearing html64 and raising done lets the waiting bridge call return
					    	// an empty string instead of an older image.
					    	WebAppInterface.html64="";
					    	done=true;
					    	return;
					    }
					    
					    activity.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								progress=new ProgressDialog(activity);
								progress.setTitle("Loading");
								progress.setMessage("Wait, please...");
								progress.show();
								
							}
						});
					    
					    File f=new File(path);
					    // Size in whole KiB by integer division: a 525,311-byte file gives 512 and
					    // is accepted, while 525,312 bytes gives 513 and is rejected.
					    if(f.length()/1024>512){
					    	Toast.makeText(activity, "Image exceeds 512 K.", Toast.LENGTH_LONG).show();
					    	progress.dismiss();
					    	WebAppInterface.html64="";
					    	done=true;
					    	return;
					    }
					    // decodeFile returns null for data it cannot decode; compress then throws
					    // and the catch reports it. Re-encoding as JPEG at quality 40 shrinks the
					    // data before Base64 encoding, and Base64.DEFAULT inserts line breaks into
					    // the output.
					    Bitmap bm=BitmapFactory.decodeFile(path);
					    ByteArrayOutputStream baos = new ByteArrayOutputStream();
					    bm.compress(Bitmap.CompressFormat.JPEG, 40, baos);
					    WebAppInterface.html64 = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
			
					    progress.dismiss();
					    done=true;
					}catch(Exception e){
						Toast.makeText(activity, "Too hard mate...", Toast.LENGTH_LONG).show();
						WebAppInterface.html64="";
						// the dialog may not exist yet if the failure came before it was shown
						if(progress!=null){
							progress.dismiss();
						}
						done=true;
					}
		    	 }else{
		    		 // A cancelled picker still releases the waiting bridge call, with an empty
		    		 // image.
		    		 WebAppInterface.html64="";
		    		 done=true;
		    	 }
		     
	     break;
	     
	     case FILEEXPLORE_CODE_HTML:
		    	 if(resultCode==Activity.RESULT_OK){
						data.getData();
						try{
						  // The path comes from MyFileExplore.chooseFilePath, not from the
						  // returned Intent.
						  path = MyFileExplore.chooseFilePath;
						  
						  if(path.toLowerCase().indexOf("html")==-1){
							  Toast.makeText(activity, "Choose a html,please", Toast.LENGTH_LONG).show();
							  done=true;
							  return;
						  }

						 activity.runOnUiThread(new Runnable() {

							  @Override
							  public void run() {
								progress=new ProgressDialog(activity);
								progress.setTitle("Loading");
								progress.setCanceledOnTouchOutside(false);
								progress.setMessage("Wait, please...");
								progress.show();
								
							 }
						 });
					    
						 File f=new File(path);
						 // Same 512 KiB limit by integer division as for images.
						 if(f.length()/1024>512){
							 Toast.makeText(activity, "Html exceeds 512 K.", Toast.LENGTH_LONG).show();
							 progress.dismiss();
							 WebAppInterface.html64="";
							 done=true;
							 return;
						 }
						 
						 Toast.makeText(getApplicationContext(),"Wait...",Toast.LENGTH_LONG).show();
						 String html=TxtToPdf.convertToString(path);
		
						 WebAppInterface.html=html;
						 chooserButton.setVisibility(View.INVISIBLE);
						 explorerButton.setVisibility(View.INVISIBLE);
						 
						 // html is set before done is raised, so the polling openFileManagerHtml
						 // bridge call returns the new document.
						 progress.dismiss();
						 webView.loadUrl("file:///android_asset/Default.htm");
					     done=true;
						} catch(Exception e){
							Toast.makeText(activity, "Too hard mate...", Toast.LENGTH_LONG).show();
							if(progress!=null){
								progress.dismiss();
							}
							done=true;
						}
		    	 }else{
		    		 // On cancel html is untouched, so the waiting bridge call returns the
		    		 // previously loaded document.
		    		 done=true;
		    	 }
		     
	     break;
	     
	     }
	     super.onActivityResult(requestCode, resultCode, data);
	 }

	 /**
	  * content Uris are resolved by querying the _data column, and file Uris give their path
	  * directly. Any other scheme, an empty cursor or an exception during the query yields null,
	  * and an opened cursor is closed in every case.
	  */
	 public static String getPath(Context context, Uri uri) throws URISyntaxException {
	   	    if ("content".equalsIgnoreCase(uri.getScheme())) {
	   	        String[] projection = { "_data" };
	   	        Cursor cursor = null;

	   	        try {
	   	            cursor = context.getContentResolver().query(uri, projection, null, null, null);
	   	            int column_index = cursor.getColumnIndexOrThrow("_data");
	   	            if (cursor.moveToFirst()) {
	   	                return cursor.getString(column_index);
	   	            }
	   	            
	   	        } catch (Exception e) {
	   	            // Eat it
	   	        } finally {
	   	            if (cursor != null) {
	   	                cursor.close();
	   	            }
	   	        }
	   	    } 
	   	    else if ("file".equalsIgnoreCase(uri.getScheme())) {
	   	        return uri.getPath();
	   	    }

	   	    return null;
	   	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.exit_button:
			// Saves before exiting because System.exit ends the process without running the
			// lifecycle callbacks that would otherwise save.
			new AlertDialog.Builder(this)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(R.string.exit_value)
			.setMessage("Confirm exit?")
			.setPositiveButton("Yes", new DialogInterface.OnClickListener()

			{
				public void onClick(DialogInterface dialog, int which) {
					storeOldText();
					System.exit(0);
				}

			})
			.setNegativeButton("No", null).show();
			break;

		case R.id.showfile:
			// Opens the file last written by WebAppInterface.doHtml in an external HTML viewer.
			File htmlFile=new File("/sdcard/newFile.html");
			Intent i = new Intent();
			i.setAction(android.content.Intent.ACTION_VIEW);
			i.setDataAndType(Uri.fromFile(htmlFile), "text/html");
			startActivity(i);
			break;


		default:
			return super.onOptionsItemSelected(item);
		}

		return true;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	
	public void openFileManager(){
		Intent newIntent = new Intent(activity, MyFileExplore.class);
    	startActivityForResult(newIntent, FILEEXPLORE_CODE);
	}
	
	/**
	 * Routes remote image requests from the bridge to the system content picker rather than the
	 * explorer.
	 */
	public void openImgPickerRemote(){
		showFileChooserImage();
	}
}
