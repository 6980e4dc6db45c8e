/*
 * Bridge that page scripts call as Android, sharing the document text (html) and the last picked
 * image as Base64 (html64) with MainActivity through static fields. The picker methods start a
 * MainActivity picker, then poll MainActivity.done every 200 ms on the bridge's background thread
 * until onActivityResult has filled the field and raised the flag. They then clear done for the
 * next request and return the text or an img tag. Saving only updates html in memory;
 * MainActivity.storeOldText persists it.
 */
package never.slave.again.html;

import android.content.Context;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class WebAppInterface {
    Context mContext;
    public static String html=null;
    public static String html64=null;
    public MainActivity activity;
    
    protected static int imageNumber=0;
    WebAppInterface(MainActivity c) {
        mContext = c;
        this.activity=c;
    }

    @JavascriptInterface
    public void saveJob(String html) throws IOException {
    		Toast.makeText(mContext, "Wait...", Toast.LENGTH_SHORT).show();
    		// Kept only in memory until the activity pauses, stops or exits.
    		WebAppInterface.html=html;
       		Toast.makeText(mContext, "Saved successfully.", Toast.LENGTH_SHORT).show();
    }
    @JavascriptInterface
    public String getPastText() throws IOException{
    	return html;
    }
    
    @JavascriptInterface
    public String openFileManagerHtml() throws IOException{
    	Toast.makeText(mContext, "Wait...", Toast.LENGTH_SHORT).show();
    	activity.openFileManagerHtml();
	    // Blocks only the bridge thread, leaving the UI thread free to deliver the result that
	    // ends the loop.
	    while(!MainActivity.done){
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	    MainActivity.done=false;
	    // An empty document comes back as an empty string; after a cancel the earlier document is
	    // returned unchanged.
	    return html.length()==0?"":(html);
    }
    
    @JavascriptInterface
    public String openFileManagerRemoteImage() throws IOException{
    	Toast.makeText(mContext, "Wait...", Toast.LENGTH_SHORT).show();
    	activity.openImgPickerRemote();
	    while(!MainActivity.done){
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	    MainActivity.done=false;
	    // Wraps the Base64 data in a 200px-wide data-URI img tag; an empty html64 from a rejected,
	    // oversized or cancelled pick yields an empty string.
	    return html64.length()==0?"":("<img src='data:image/jpg;base64,"+html64+"' width='200px'/>");
    }
    
    @JavascriptInterface
    public String openFileManagerImage() throws IOException{
    	Toast.makeText(mContext, "Wait...", Toast.LENGTH_SHORT).show();
    	activity.openImgPicker();
	    while(!MainActivity.done){
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	    MainActivity.done=false;
	    return html64.length()==0?"":("<img src='data:image/jpg;base64,"+html64+"' width='200px'/>");
    }
    
    @JavascriptInterface
	public void doHtml(String html) throws IOException{
		// Overwrites the fixed file that the showfile menu item opens, in the platform default
		// charset.
		FileUtils.writeStringToFile(new File("/sdcard/newFile.html"), html);
		Toast.makeText(mContext,"Saved.Hit html menu",Toast.LENGTH_LONG).show();
	}
    
    @JavascriptInterface
    public void showWait() throws IOException{
    	Toast.makeText(mContext, "Preparing document...", Toast.LENGTH_SHORT).show();
    }
    
    @JavascriptInterface
    public String getImage() throws IOException{
        // Same wait as openFileManagerImage, but the toast appears only when an image actually
        // arrived.
        activity.openImgPicker();
        while(!MainActivity.done){
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
        MainActivity.done=false;
        String s;
        if(html64.length()==0){
        	s="";
        }else{
        	Toast.makeText(mContext, "Wait...", Toast.LENGTH_SHORT).show();
        	s="<img src='data:image/jpg;base64,"+html64+"' width='200px'/>";
        }
        return s;
    }
    
    @JavascriptInterface
    public String getImage64() throws IOException{
    	return html64;
    }
  
}
