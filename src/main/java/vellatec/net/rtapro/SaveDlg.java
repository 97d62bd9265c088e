/*
 * Lets the user edit a graph file name and pick PNG or JPEG. onCreate wires the two buttons and
 * finds the fields. onStart refills the fields from the launching intent each time the activity
 * starts. Each listener sets a result and finishes.
 */
package vellatec.net.rtapro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;

/**
 * Dialog that edits the graph's file name and type (0 PNG, 1 JPEG), passed in the "Name" and
 * "Type" extras, and returns both under the same keys when saved.
 */
public class SaveDlg extends Activity
{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.savedlg);
		Button cancelButton = findViewById(R.id.button1);
		cancelButton.setOnClickListener(cancelListener);

		Button saveButton = findViewById(R.id.button2);
		saveButton.setOnClickListener(saveListener);
		nameField = findViewById(R.id.editText1);
		typeGroup = findViewById(R.id.radioGroup1);
	}

	@Override
	protected void onStart() {
		super.onStart();
		Intent intent = getIntent();
		nameField.setText(intent.getStringExtra("Name"));
		// Any type but 1, including a missing extra read as 0, checks the PNG button.
		typeGroup.check(intent.getIntExtra("Type", 0) == 1 ? R.id.radio1 : R.id.radio0);
		nameField.requestFocus();
	}

	TextView nameField;
	RadioGroup typeGroup;

	OnClickListener saveListener = new OnClickListener() {

		public void onClick(View v) {
			Intent result = new Intent();
			result.putExtra("Name", nameField.getText().toString());
			// Any checked button other than radio1 reports 0, so the result always carries a type.
			result.putExtra("Type", typeGroup.getCheckedRadioButtonId() == R.id.radio1 ? 1 : 0);
			setResult(RESULT_OK, result);
			finish();
		}
	};

	OnClickListener cancelListener = new OnClickListener() {

		public void onClick(View v) {
			// The cancel result is an empty intent, so the caller finds no Name extra.
			setResult(RESULT_CANCELED, new Intent());
			finish();
		}
	};
}
