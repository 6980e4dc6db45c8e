/*
 * A file-picker activity. It lists the current directory beneath a ".." entry and starts at
 * external storage. Tapping a folder moves into it, and tapping ".." moves up to the parent.
 * Tapping a file stores its absolute path in a static field and finishes with RESULT_OK and the
 * file's Uri.
 */
package never.slave.again.html;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.Arrays;

public class MyFileExplore extends Activity {

	/**
	 * Static, so the last chosen path outlives the activity that set it; it is set only when a
	 * file is tapped.
	 */
	public static String chooseFilePath;
	private ListView list;
	private File path;
	private File[] files;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		list = new ListView(this);
		setContentView(list);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if(position==0){
					// At the root there is no parent, so tapping ".." leaves the list unchanged.
					if(path.getParentFile()!=null){
						loadFileList(path.getParentFile());
					}
					return;
				}
				// Entry 0 is "..", so position 3 maps to files[2], in the sorted order the labels
				// were built from.
				File chosen=files[position-1];
				if(chosen.isDirectory()){
					loadFileList(chosen);
					return;
				}
				chooseFilePath=chosen.getAbsolutePath();
				setResult(RESULT_OK, new Intent().setData(Uri.fromFile(chosen)));
				finish();
			}
		});
		loadFileList(Environment.getExternalStorageDirectory());
	}

	private void loadFileList(File dir) {
		path=dir;
		files=dir.listFiles();
		// listFiles gives null for a folder it cannot read; the list then shows only "..".
		if(files==null){
			files=new File[0];
		}
		Arrays.sort(files);
		String[] names=new String[files.length+1];
		names[0]="..";
		for(int i=0;i<files.length;i++){
			names[i+1]=files[i].getName()+(files[i].isDirectory()?"/":"");
		}
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
		setTitle(dir.getAbsolutePath());
	}
}
