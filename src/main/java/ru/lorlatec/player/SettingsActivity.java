/*
 * Lets the user pick a button theme and a stream speed from two spinners and stores the choice in
 * the private "preferences" store. onCreate loads the stored positions into the spinners. The save
 * listener reads the positions back, writes them with the matching set of button drawable IDs and
 * closes the screen. Cancel closes it without writing anything.
 */
package ru.lorlatec.player;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;

public class SettingsActivity extends Activity{
	
	private Button cancelBtn;
	private Button saveBtn;
	private Spinner streamSpinner, themeSpinner;
	private SharedPreferences preferences;
	
	private int selectedTheme = 0;
	private int selectedStream = 0;
	
	View.OnClickListener cancelClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {
			SettingsActivity.this.finish();
		}
	};
	
	View.OnClickListener saveClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {
			selectedTheme = themeSpinner.getSelectedItemPosition();
			selectedStream = streamSpinner.getSelectedItemPosition();
			
			SharedPreferences.Editor editor = preferences.edit();
			editor.putInt("theme", selectedTheme);
			editor.putInt("stream_speed",selectedStream);
			
			// Only positions 0 and 1 write drawable IDs; any other theme position leaves whatever
			// drawable IDs were saved before.
			if (selectedTheme == 0){
				editor.putInt("res_id_play", R.drawable.btn_play_gray);
				editor.putInt("res_id_pause", R.drawable.btn_pause_gray);
				editor.putInt("res_id_stop", R.drawable.btn_stop_gray);
				editor.putInt("res_id_next", R.drawable.btn_next_gray);
				editor.putInt("res_id_back", R.drawable.btn_back_gray);
			}else if (selectedTheme == 1){
				editor.putInt("res_id_play", R.drawable.btn_play);
				editor.putInt("res_id_pause", R.drawable.btn_pause);
				editor.putInt("res_id_stop", R.drawable.btn_stop);
				editor.putInt("res_id_next", R.drawable.btn_next);
				editor.putInt("res_id_back", R.drawable.btn_back);
			}
			
			
			// commit writes synchronously before finish, so the values are stored by the time this
			// screen closes.
			editor.commit();
			
			//использую как return
			SettingsActivity.this.finish();
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		
		preferences = getSharedPreferences("preferences", MODE_PRIVATE);
		
		// On first launch nothing is stored, so theme 0 and Constants.DEFAULT_STREAM_SPEED are
		// used.
		selectedTheme = preferences.getInt("theme", 0);
		selectedStream = preferences.getInt("stream_speed", Constants.DEFAULT_STREAM_SPEED);
		
		cancelBtn = (Button) findViewById(R.id.settings_cancel_button);
		cancelBtn.setOnClickListener(cancelClick);
		
		saveBtn = (Button) findViewById(R.id.settings_save_button);
		saveBtn.setOnClickListener(saveClick);
		
		themeSpinner = (Spinner) findViewById(R.id.spinner_theme);
		streamSpinner = (Spinner) findViewById(R.id.spinner_stream);
		
		// The stored numbers are spinner positions, so they must stay within each spinner's entry
		// count.
		themeSpinner.setSelection(selectedTheme);
		streamSpinner.setSelection(selectedStream);
		
		
	}

}
