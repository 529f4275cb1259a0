/*
 * Builds a list screen in code: each class name in the string array becomes a row labeled with its
 * manifest label, and a tap starts that activity by name. classNames is kept in a field so a row's
 * position maps back to its class.
 */
package id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the screens named in R.array.activity_000_classes by their manifest labels
 * and opens the one picked.
 */
public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener
{
	private String[] classNames;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		classNames = getResources().getStringArray(R.array.activity_000_classes);
		String[] labels = new String[classNames.length];
		PackageManager pm = getPackageManager();
		for (int i = 0; i < classNames.length; i++) {
			try {
				// A class not declared in the manifest throws NameNotFoundException, and its row
				// shows the raw class name instead.
				labels[i] = pm.getActivityInfo(new ComponentName(this, classNames[i]), 0).loadLabel(pm).toString();
			} catch (PackageManager.NameNotFoundException e) {
				labels[i] = classNames[i];
			}
		}

		ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, labels));
		list.setOnItemClickListener(this);
		setContentView(list);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// Resolves the name inside this app's package through this context.
		startActivity(new Intent().setClassName(this, classNames[position]));
	}
}
