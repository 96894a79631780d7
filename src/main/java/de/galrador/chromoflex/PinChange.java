/*
 * Asks for a PIN on a titleless screen with an empty text box, and on OK returns the typed text to
 * the caller as the "pin" extra with RESULT_OK, then closes.
 */
package de.galrador.chromoflex;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

public class PinChange extends Activity {

	String defaultName = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        // Has to come before setContentView, or the feature request fails.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
		setContentView(R.layout.pinchange);

		
		getIntent().getExtras();
		
		EditText nameBox = findViewById(R.id.nameBox);
		
		Button btn = findViewById(R.id.btn_OK);
		
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent returnIntent = new Intent();
				
				// The box is looked up again by id inside the listener.
				EditText nameBox = findViewById(R.id.nameBox);
				returnIntent.putExtra("pin", nameBox.getText().toString());
				setResult(RESULT_OK, returnIntent);
				finish();
			}
		});
		
	}

}
