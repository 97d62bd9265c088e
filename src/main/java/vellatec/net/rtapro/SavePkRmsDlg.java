/*
 * Dialog-style activity that edits a name and hands it back to its caller. onStart fills the field
 * from the launching intent's "Name" extra. Save returns the edited text under the same key with
 * RESULT_OK, Cancel returns RESULT_CANCELED, and both finish the activity. nameField is looked up
 * in onCreate, before onStart uses it.
 */
package vellatec.net.rtapro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public class SavePkRmsDlg extends Activity
{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, since window features cannot be requested once content
		// is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		
		setContentView(R.layout.savepkrms);
		Button cancelButton = findViewById(R.id.button1);
		cancelButton.setOnClickListener(cancelListener);
		
		Button saveButton = findViewById(R.id.button2);
		saveButton.setOnClickListener(saveListener);
		nameField = findViewById(R.id.editText1);
		
	}

	@Override
	protected void onStart() {
		super.onStart();
		Intent intent = getIntent();
		String name = intent.getStringExtra("Name");
		nameField.setText(name);
		// Puts the cursor in the name field so the user can type straight away.
		nameField.requestFocus();
	}
    
    TextView nameField;
    
    OnClickListener saveListener = new OnClickListener() {
		
		public void onClick(View v) {
			String name = nameField.getText().toString();
			Intent result = new Intent(); 
			result.putExtra("Name", name);
		    setResult(RESULT_OK, result);
		    finish();
		}
	};

    OnClickListener cancelListener = new OnClickListener() {
		
		public void onClick(View v) {
			Intent result = new Intent();
		    setResult(RESULT_CANCELED, result);
		    finish();
		}
	};
}
