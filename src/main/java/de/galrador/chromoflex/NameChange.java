/*
 * Lets the user edit a name on a titleless screen. The text box starts with the launching intent's
 * "name" extra, and OK sends its text back as the "name" extra with RESULT_OK, then closes the
 * screen.
 */
package de.galrador.chromoflex;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

public class NameChange extends Activity {

	String defaultName = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        // Has to come before setContentView, since the window feature request fails once content
        // has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
		setContentView(R.layout.namechange);

		
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// Bundle.getString yields null when the key is absent, so defaultName can end up null
			// here.
			defaultName= extras.getString("name");
		}
		
		EditText nameBox = findViewById(R.id.nameBox);
		nameBox.setText(defaultName);
		
		Button btn = findViewById(R.id.btn_OK);
		nameBox.setMaxLines(1);
		
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent returnIntent = new Intent();
				
				EditText nameBox = findViewById(R.id.nameBox);
				returnIntent.putExtra("name", nameBox.getText().toString());
				setResult(RESULT_OK, returnIntent);
				finish();
			}
		});
		
	}

}
