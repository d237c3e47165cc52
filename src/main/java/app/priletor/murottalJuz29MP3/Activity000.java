/*
 * Shows the class names in R.array.activity_000_classes as a tappable list of titles and starts
 * the chosen one. onCreate builds titles in the same order as the classes field, so one row
 * position indexes both arrays.
 */
package app.priletor.murottalJuz29MP3;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The start screen: lists the screens of R.array.activity_000_classes by title and opens the one
 * chosen.
 */
public class Activity000 extends Activity implements AdapterView.OnItemClickListener {

	private String[] classes;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		classes = getResources().getStringArray(R.array.activity_000_classes);
		String[] titles = new String[classes.length];
		for (int i = 0; i < classes.length; i++) {
			// Each row gets the manifest label of its class, or the raw class name when the
			// manifest has no entry for it.
			titles[i] = ActivityIndexResolver.resolve(this, i);
		}
		ListView listView = new ListView(this);
		listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
		listView.setOnItemClickListener(this);
		setContentView(listView);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		startActivity(new Intent().setClassName(this, classes[position]));
	}
}
