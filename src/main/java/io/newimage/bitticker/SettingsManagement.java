/*
 * Loads every stored option from a Tray AppPreferences store into the screen's switches, radio
 * buttons, seek bars, check boxes and time labels, then attaches listeners that write each later
 * change back under the same keys. onCreate fills the views before it attaches any listener, so
 * filling them causes no writes. The store is the only shared state. onResume re-reads the mute
 * flag, restores the collapsible advanced panel from a stored flag, and resets the press counter
 * that guards the data-wipe button. Downtime start and end are stored as HHMM integers, and 0
 * means unset.
 */
package io.newimage.bitticker;

import android.app.ActivityManager;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import net.grandcentrix.tray.AppPreferences;

/**
 * The only state kept outside the preference store is the wipe-press counter and each seek bar
 * listener's last progress; everything shown on screen is rebuilt from the store.
 */
public class SettingsManagement extends AppCompatActivity {

    /**
     * Counts presses of the reset button. onResume, onBackPressed and onStop all set it back to 0,
     * so the ten presses must happen within one uninterrupted visit to the screen.
     */
    private int selfDestructTenClicks;
    /**
     * Assigned in onCreate and read by every listener, onResume and togglePanelSetAdv. The
     * anonymous listeners read this field at the time they fire, not a copy taken when they were
     * made.
     */
    private AppPreferences appSettings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_management);

        // Must be assigned before the reads below and before any listener can fire; all later
        // reads and writes go through this one instance.
        appSettings = new AppPreferences(getApplicationContext());

        // The views are held in final locals so the anonymous listener classes created later in
        // this method can capture them.
        final Switch switchMuted = (Switch) findViewById(R.id.switch_mute);
        final Switch switchScreenOffOnly = (Switch) findViewById(R.id.switch_screenoffonly);

        final Switch switchPmax = (Switch) findViewById(R.id.switch_pmax);
        final Switch switchPhigh = (Switch) findViewById(R.id.switch_phigh);
        final Switch switchPdefault = (Switch) findViewById(R.id.switch_pdefault);
        final Switch switchPall = (Switch) findViewById(R.id.switch_pall);

        final Switch switchLegacyMode = (Switch) findViewById(R.id.switch_legacy);

        final RadioGroup radioGroupQ = (RadioGroup) findViewById(R.id.radio_qgroup);

        final RadioButton radioQOn = (RadioButton) findViewById(R.id.radio_qon);
        final RadioButton radioStreamOn = (RadioButton) findViewById(R.id.radio_streamon);
        final TextView valQMax = (TextView) findViewById(R.id.seekbar_qmax_val);
        final TextView valQDelay = (TextView) findViewById(R.id.seekbar_qdelay_val);
        final TextView valQGap = (TextView) findViewById(R.id.seekbar_qgap_val);
        final SeekBar seekQMax = (SeekBar) findViewById(R.id.seekbar_qmax);
        final SeekBar seekQGap = (SeekBar) findViewById(R.id.seekbar_qgap);
        final SeekBar seekQDelay = (SeekBar) findViewById(R.id.seekbar_qdelay);
        final TableRow visualGroupQMax = (TableRow) findViewById(R.id.visualgroup_qmax);
        final TableRow visualGroupQDelay = (TableRow) findViewById(R.id.visualgroup_qdelay);
        final TableRow visualGroupQGap = (TableRow) findViewById(R.id.visualgroup_qgap);

        final RadioGroup radioSendPGroup = (RadioGroup) findViewById(R.id.radio_sendpgroup);
        final RadioButton radioSendPMax = (RadioButton) findViewById(R.id.radio_sendpmax);
        final RadioButton radioSendPHigh = (RadioButton) findViewById(R.id.radio_sendphigh);
        final RadioButton radioSendPDefault = (RadioButton) findViewById(R.id.radio_sendpdefault);
        final RadioButton radioSendPLow = (RadioButton) findViewById(R.id.radio_sendplow);
        final RadioButton radioSendPMin = (RadioButton) findViewById(R.id.radio_sendpmin);

        final CheckBox checkDowntimeMondays = (CheckBox) findViewById(R.id.check_downtime_mondays);
        final CheckBox checkDowntimeTuesdays = (CheckBox) findViewById(R.id.check_downtime_tuesdays);
        final CheckBox checkDowntimeWednesdays = (CheckBox) findViewById(R.id.check_downtime_wednesdays);
        final CheckBox checkDowntimeThursdays = (CheckBox) findViewById(R.id.check_downtime_thursdays);
        final CheckBox checkDowntimeFridays = (CheckBox) findViewById(R.id.check_downtime_fridays);
        final CheckBox checkDowntimeSaturdays = (CheckBox) findViewById(R.id.check_downtime_saturdays);
        final CheckBox checkDowntimeSundays = (CheckBox) findViewById(R.id.check_downtime_sundays);
        final CheckBox checkDowntimeAll = (CheckBox) findViewById(R.id.check_downtime_all);
        final LinearLayout textbuttonDowntimeStart = (LinearLayout)findViewById(R.id.textbutton_downtime_start);
        final LinearLayout textbuttonDowntimeEnd = (LinearLayout)findViewById(R.id.textbutton_downtime_end);
        final TextView textbuttonDowntimeStartTime = (TextView)findViewById(R.id.textbutton_downtime_start_time);
        final TextView textbuttonDowntimeEndTime = (TextView)findViewById(R.id.textbutton_downtime_end_time);
        final TextView textbuttonDowntimeStartNote = (TextView)findViewById(R.id.textbutton_downtime_start_note);
        final TextView textbuttonDowntimeEndNote = (TextView)findViewById(R.id.textbutton_downtime_end_note);


        // Button that wipes all app data after ten presses; see its click listener at the end of
        // onCreate.
        final Button completelyResetApplicationDeleteData = (Button)findViewById(R.id.bt_button_resettheapp);


        //// VISUAL CONFIG ////

        // Advanced Mode
            // qMaxVal
            int qMaxVal = appSettings.getInt("settings_qmax_val", 3);
            // The stored value is the raw seek bar progress, and the label shows progress plus 2.
            // For example, the default 3 puts the bar at 3 and the label at "5". The q max
            // listener applies the same offset, so both places must change together or the label
            // will jump after a drag.
            String qMaxValPrint = Integer.toString(2 + qMaxVal);
            valQMax.setText(qMaxValPrint);
            seekQMax.setProgress(qMaxVal);

            // qDelayVal
            int qDelayVal = appSettings.getInt("settings_qdelay_val", 0);
            // The delay and gap labels show the progress with no offset: a stored 4 reads as "4".
            String qDelayValPrint = Integer.toString(0 + qDelayVal);
            valQDelay.setText(qDelayValPrint);
            seekQDelay.setProgress(qDelayVal);

            // qGapVal
            int qGapVal = appSettings.getInt("settings_qgap_val", 0);
            String qGapValPrint = Integer.toString(0 + qGapVal);
            valQGap.setText(qGapValPrint);
            seekQGap.setProgress(qGapVal);

            // qRepVal
            int qRepVal = appSettings.getInt("settings_qgap_val", 0);
            String qRepValPrint = Integer.toString(0 + qRepVal);
            valQGap.setText(qRepValPrint);
            seekQGap.setProgress(qRepVal);

            // LEGACY MODE
            boolean legacymode = appSettings.getBoolean("legacymode", false);
            // This setChecked and the ones that follow run before any listener is attached, so
            // loading values this way writes nothing back to the store.
            switchLegacyMode.setChecked(legacymode);

        // MUTED
        boolean muted = appSettings.getBoolean("settings_muted", false);
        // Unmuted when the key is absent.
        switchMuted.setChecked(muted);

        // Screen Off Only
        boolean screenOffOnly = appSettings.getBoolean("settings_screenoffonly", false);
        switchScreenOffOnly.setChecked(screenOffOnly);

        // Settings Q Configuration
        int noteQ = appSettings.getInt("settings_qorstream", 1);
        // A mode of 1 checks the queue button and shows the three queue controls at full opacity.
        // A mode of 0, or any other stored value, checks the stream button and dims them to 0.2.
        // An absent key gives 1. Dimming only changes how they look: the seek bars are not
        // disabled and still save when dragged.
        switch(noteQ) {
            case 0: {
                radioStreamOn.setChecked(true);
                seekQMax.setAlpha(0.2f);
                seekQDelay.setAlpha(0.2f);
                seekQGap.setAlpha(0.2f);
                visualGroupQGap.setAlpha(0.2f);
                visualGroupQDelay.setAlpha(0.2f);
                visualGroupQMax.setAlpha(0.2f);

                break;
            }
            case 1: {
                radioQOn.setChecked(true);
                seekQMax.setAlpha(1f);
                seekQDelay.setAlpha(1f);
                seekQGap.setAlpha(1f);
                visualGroupQGap.setAlpha(1f);
                visualGroupQDelay.setAlpha(1f);
                visualGroupQMax.setAlpha(1f);

                break;
            }
            default: {
                radioStreamOn.setChecked(true);
                seekQMax.setAlpha(0.2f);
                seekQDelay.setAlpha(0.2f);
                seekQGap.setAlpha(0.2f);
                visualGroupQGap.setAlpha(0.2f);
                visualGroupQDelay.setAlpha(0.2f);
                visualGroupQMax.setAlpha(0.2f);
                break;
            }
        }


        // Show PMax
        boolean showPMax = appSettings.getBoolean("settings_showpmax", true);
        switchPmax.setChecked(showPMax);
        // Show PHigh
        boolean showPHigh = appSettings.getBoolean("settings_showphigh", true);
        switchPhigh.setChecked(showPHigh);
        // Show PDefault
        boolean showPDefault = appSettings.getBoolean("settings_showpdefault", true);
        switchPdefault.setChecked(showPDefault);
        // Show PAll
        boolean showPAll = appSettings.getBoolean("settings_showpall", false);
        switchPall.setChecked(showPAll);

        // PRIORITY
        int sendP = appSettings.getInt("settings_sendp", 2);
        // The send priority is stored as an integer from 2 down to -2, one per button: max 2, high
        // 1, default 0, low -1, min -2. An absent key gives 2, and any value outside that range
        // also checks max.
        switch(sendP) {
            case 2: {
                radioSendPMax.setChecked(true);
                break;
            }
            case 1: {
                radioSendPHigh.setChecked(true);
                break;
            }
            case 0: {
                radioSendPDefault.setChecked(true);
                break;
            }
            case -1: {
                radioSendPLow.setChecked(true);
                break;
            }
            case -2: {
                radioSendPMin.setChecked(true);
                break;
            }
            default: {
                radioSendPMax.setChecked(true);
            }
        }

        // DOWNTIME
        boolean downtimeAll = appSettings.getBoolean("settings_downtimeall", false);
        // When all days is checked, the seven day boxes are dimmed to 0.2, but each one is still
        // loaded from its own key below, so it keeps its individual choice.
        checkDowntimeAll.setChecked(downtimeAll);
        if(downtimeAll) {
            checkDowntimeMondays.setAlpha(0.2f);
            checkDowntimeTuesdays.setAlpha(0.2f);
            checkDowntimeWednesdays.setAlpha(0.2f);
            checkDowntimeThursdays.setAlpha(0.2f);
            checkDowntimeFridays.setAlpha(0.2f);
            checkDowntimeSaturdays.setAlpha(0.2f);
            checkDowntimeSundays.setAlpha(0.2f);
        }
        boolean downtimeMondays = appSettings.getBoolean("settings_downtimemondays", false);
        checkDowntimeMondays.setChecked(downtimeMondays);

        boolean downtimeTuesdays = appSettings.getBoolean("settings_downtimetuesdays", false);
        checkDowntimeTuesdays.setChecked(downtimeTuesdays);

        boolean downtimeWednesdays = appSettings.getBoolean("settings_downtimewednesdays", false);
        checkDowntimeWednesdays.setChecked(downtimeWednesdays);

        boolean downtimeThursdays = appSettings.getBoolean("settings_downtimethursdays", false);
        checkDowntimeThursdays.setChecked(downtimeThursdays);

        boolean downtimeFridays = appSettings.getBoolean("settings_downtimefridays", false);
        checkDowntimeFridays.setChecked(downtimeFridays);

        boolean downtimeSaturdays = appSettings.getBoolean("settings_downtimesaturdays", false);
        checkDowntimeSaturdays.setChecked(downtimeSaturdays);

        boolean downtimeSundays = appSettings.getBoolean("settings_downtimesundays", false);
        checkDowntimeSundays.setChecked(downtimeSundays);

        // Times are HHMM integers: 22:30 is 2230 and 07:05 is 705. A value of 0 is treated as not
        // set and shown as "--:--".
        int downtimeStart = appSettings.getInt("settings_downtimestart", 0);
        int downtimeEnd = appSettings.getInt("settings_downtimeend", 0);


        if(downtimeStart==0) {
            textbuttonDowntimeStartTime.setText("--:--");
        } else {
            // %04d restores the leading zero lost when the time was stored, so the 2-character
            // split works: 705 becomes "0705", then "07:05".
            String preTimeStart = String.format("%04d", downtimeStart);
            String prettyTimeStart = preTimeStart.substring(0,2) + ":" + preTimeStart.substring(2);
            textbuttonDowntimeStartTime.setText(prettyTimeStart);
        }
        if(downtimeEnd==0) {
            textbuttonDowntimeEndTime.setText("--:--");
        } else {
            String preTimeEnd = String.format("%04d", downtimeEnd);
            String prettyTimeEnd = preTimeEnd.substring(0,2) + ":" + preTimeEnd.substring(2);
            textbuttonDowntimeEndTime.setText(prettyTimeEnd);

            // Compares the raw HHMM numbers. With start 2200 and end 630, the start is greater, so
            // the note reads "next day". With start 900 and end 1700, it reads "that day", and
            // equal times also read "that day". The note is only set when an end time exists; the
            // start is not checked for 0 here.
            if(downtimeStart>downtimeEnd){
                textbuttonDowntimeEndNote.setText("next day");
            } else {
                textbuttonDowntimeEndNote.setText("that day");
            }

        }

        //// VISUAL CONFIG ENDS ////


        radioGroupQ.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            // Saves the mode and applies the same opacity rule used at load. The default branch
            // runs for any checked id other than the two buttons, such as the -1 a RadioGroup
            // reports when cleared, and acts like stream.
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                switch(checkedId) {
                    case R.id.radio_qon: {
                        appSettings.put("settings_qorstream", 1);
                        seekQMax.setAlpha(1f);
                        seekQDelay.setAlpha(1f);
                        seekQGap.setAlpha(1f);
                        visualGroupQGap.setAlpha(1f);
                        visualGroupQDelay.setAlpha(1f);
                        visualGroupQMax.setAlpha(1f);

                        break;
                    }
                    case R.id.radio_streamon: {
                        appSettings.put("settings_qorstream", 0);
                        seekQMax.setAlpha(0.2f);
                        seekQDelay.setAlpha(0.2f);
                        seekQGap.setAlpha(0.2f);
                        visualGroupQGap.setAlpha(0.2f);
                        visualGroupQDelay.setAlpha(0.2f);
                        visualGroupQMax.setAlpha(0.2f);

                        break;
                    }
                    default: {
                        appSettings.put("settings_qorstream", 0);
                        seekQMax.setAlpha(0.2f);
                        seekQDelay.setAlpha(0.2f);
                        seekQGap.setAlpha(0.2f);
                        visualGroupQGap.setAlpha(0.2f);
                        visualGroupQDelay.setAlpha(0.2f);
                        visualGroupQMax.setAlpha(0.2f);
                        break;
                    }
                }
            }
        });

        // Each listener keeps the last progress in its own field but writes to the store only in
        // onStopTrackingTouch, giving one write per drag instead of one per step. The label
        // updates live with the +2 offset. A progress change that does not end in a touch release
        // updates only the label and the field.
        seekQMax.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            private int currentProgress;
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                currentProgress = progress;
                String val = Integer.toString(progress + 2);
                valQMax.setText(val);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // do nothing
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                appSettings.put("settings_qmax_val", currentProgress);
            }
        });

        // Same save-on-release pattern as the q max bar, with no offset, stored under
        // settings_qdelay_val.
        seekQDelay.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            private int currentProgress;
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                currentProgress = progress;
                String val = Integer.toString(progress + 0);
                valQDelay.setText(val);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // do nothing
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                appSettings.put("settings_qdelay_val", currentProgress);
            }
        });

        // Same save-on-release pattern again, stored under settings_qgap_val.
        seekQGap.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            private int currentProgress;
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                currentProgress = progress;
                String val = Integer.toString(progress + 0);
                valQGap.setText(val);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // do nothing
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                appSettings.put("settings_qgap_val", currentProgress);
            }
        });

        // Both branches store the new checked state, so the key always equals isChecked after a
        // toggle.
        switchLegacyMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if(isChecked) {
                    appSettings.put("legacymode", true);
                } else {
                    appSettings.put("legacymode", false);
                }
            }
        });

        // The new mute flag is saved first, so it is already in the store when the explicit
        // "widgetRefreshCalled" broadcast to MuteWidgetProvider goes out. This listener also fires
        // when onResume changes the switch state.
        switchMuted.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if(isChecked) {
                    appSettings.put("settings_muted", true);
                } else {
                    appSettings.put("settings_muted", false);
                }

                // Widget Refresh
                Intent intent = new Intent(getApplicationContext(), MuteWidgetProvider.class);
                intent.setAction("widgetRefreshCalled");
                sendBroadcast(intent);

            }
        });

        // Stores the screen-off-only flag as the new checked state on every toggle.
        switchScreenOffOnly.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if(isChecked) {
                    appSettings.put("settings_screenoffonly", true);
                } else {
                    appSettings.put("settings_screenoffonly", false);
                }
            }
        });


        // Each of the four show switches saves only its own key; none of them changes the others
        // or the send priority.
        switchPmax.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if(isChecked) {
                    appSettings.put("settings_showpmax", true);
                } else {
                    appSettings.put("settings_showpmax", false);
                }
            }
        });

        switchPhigh.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if(isChecked) {
                    appSettings.put("settings_showphigh", true);
                } else {
                    appSettings.put("settings_showphigh", false);
                }
            }
        });

        switchPdefault.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if(isChecked) {
                    appSettings.put("settings_showpdefault", true);
                } else {
                    appSettings.put("settings_showpdefault", false);
                }
            }
        });
        switchPall.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if(isChecked) {
                    appSettings.put("settings_showpall", true);
                } else {
                    appSettings.put("settings_showpall", false);
                }
            }
        });

        // Maps the checked button back to the same 2 to -2 codes the load step reads. An
        // unrecognised id stores 2, matching the load default.
        radioSendPGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                switch (checkedId) {
                    case R.id.radio_sendpmax: {
                        appSettings.put("settings_sendp", 2);
                        break;
                    }
                    case R.id.radio_sendphigh: {
                        appSettings.put("settings_sendp", 1);
                        break;
                    }
                    case R.id.radio_sendpdefault: {
                        appSettings.put("settings_sendp", 0);
                        break;
                    }
                    case R.id.radio_sendplow: {
                        appSettings.put("settings_sendp", -1);
                        break;
                    }
                    case R.id.radio_sendpmin: {
                        appSettings.put("settings_sendp", -2);
                        break;
                    }
                    default: {
                        appSettings.put("settings_sendp", 2);
                    }
                }
            }
        });

        // Saves the all-days flag and dims the day boxes (0.2) or restores them (1). The day boxes
        // keep their own listeners, so they can still be ticked and saved while dimmed.
        checkDowntimeAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if(isChecked) {
                    appSettings.put("settings_downtimeall", true);
                    checkDowntimeMondays.setAlpha(0.2f);
                    checkDowntimeTuesdays.setAlpha(0.2f);
                    checkDowntimeWednesdays.setAlpha(0.2f);
                    checkDowntimeThursdays.setAlpha(0.2f);
                    checkDowntimeFridays.setAlpha(0.2f);
                    checkDowntimeSaturdays.setAlpha(0.2f);
                    checkDowntimeSundays.setAlpha(0.2f);

                } else {
                    appSettings.put("settings_downtimeall", false);
                    checkDowntimeMondays.setAlpha(1f);
                    checkDowntimeTuesdays.setAlpha(1f);
                    checkDowntimeWednesdays.setAlpha(1f);
                    checkDowntimeThursdays.setAlpha(1f);
                    checkDowntimeFridays.setAlpha(1f);
                    checkDowntimeSaturdays.setAlpha(1f);
                    checkDowntimeSundays.setAlpha(1f);
                }
            }
        });

        // Each day box saves its own key, whatever the all-days flag says.
        checkDowntimeMondays.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if(isChecked) {
                    appSettings.put("settings_downtimemondays", true);
                } else {
                    appSettings.put("settings_downtimemondays", false);
                }
            }
        });

        checkDowntimeTuesdays.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if(isChecked) {
                    appSettings.put("settings_downtimetuesdays", true);
                } else {
                    appSettings.put("settings_downtimetuesdays", false);
                }
            }
        });

        checkDowntimeWednesdays.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if(isChecked) {
                    appSettings.put("settings_downtimewednesdays", true);
                } else {
                    appSettings.put("settings_downtimewednesdays", false);
                }
            }
        });

        checkDowntimeThursdays.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if(isChecked) {
                    appSettings.put("settings_downtimethursdays", true);
                } else {
                    appSettings.put("settings_downtimethursdays", false);
                }
            }
        });

        checkDowntimeFridays.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if(isChecked) {
                    appSettings.put("settings_downtimefridays", true);
                } else {
                    appSettings.put("settings_downtimefridays", false);
                }
            }
        });

        checkDowntimeSaturdays.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if(isChecked) {
                    appSettings.put("settings_downtimesaturdays", true);
                } else {
                    appSettings.put("settings_downtimesaturdays", false);
                }
            }
        });

        checkDowntimeSundays.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if(isChecked) {
                    appSettings.put("settings_downtimesundays", true);
                } else {
                    appSettings.put("settings_downtimesundays", false);
                }
            }
        });

        // Seeds a time picker from the stored start. An unset start (0) seeds 12:00. Otherwise the
        // HHMM value is split back into parts: 2230 becomes "2230", giving hour 22 and minute 30,
        // and 705 becomes "0705", giving 7 and 5. The false argument asks for a 12-hour clock
        // face.
        textbuttonDowntimeStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                int hour;
                int minute;

                int downtimeStart = appSettings.getInt("settings_downtimestart", 0);

                if(downtimeStart==0) {
                    hour = 12;
                    minute = 0;
                } else {
                    String preTime = String.format("%04d", downtimeStart);
                    hour = Integer.parseInt(preTime.substring(0,2));
                    minute = Integer.parseInt(preTime.substring(2));
                }

                TimePickerDialog mTimePicker;
                mTimePicker = new TimePickerDialog(SettingsManagement.this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                        // Pads the hour and minute to two digits to build both the "HH:MM" label
                        // and the "HHMM" digits. parseInt then drops any leading zero, so 07:05 is
                        // stored as 705; choosing 00:00 stores 0, which the rest of the screen
                        // reads as unset.
                        String hours = "";
                        String minutes = "";

                        if(selectedHour<10){
                            hours = "0" + selectedHour;
                        } else {
                            hours = Integer.toString(selectedHour);
                        }

                        if(selectedMinute<10){
                            minutes = "0" + selectedMinute;
                        } else {
                            minutes = Integer.toString(selectedMinute);
                        }

                        String prettyTime = hours + ":" + minutes;
                        String dataTime = hours + minutes;

                        int dataTimeInt = Integer.parseInt(dataTime);

                        appSettings.put("settings_downtimestart", dataTimeInt);

                        textbuttonDowntimeStartTime.setText(prettyTime);


                        // A new start changes which side of midnight the end falls on, so the end
                        // note is recomputed with the load rule (an end smaller than the start
                        // means "next day"). This is skipped when no end is stored.
                        int downtimeEnd = appSettings.getInt("settings_downtimeend", 0);
                        if(downtimeEnd != 0) {
                            if(downtimeEnd < dataTimeInt) {
                                textbuttonDowntimeEndNote.setText("next day");
                            } else {
                                textbuttonDowntimeEndNote.setText("that day");
                            }
                        }
                    }
                }, hour, minute, false);
                mTimePicker.setTitle("Set Downtime Start");
                mTimePicker.setMessage("");
                // show() returns at once; the value is saved later, in onTimeSet, and only if the
                // user confirms a time.
                mTimePicker.show();

            }
        });

        // Mirrors the start picker but reads and saves settings_downtimeend.
        textbuttonDowntimeEnd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                int hour;
                int minute;

                int downtimeEnd = appSettings.getInt("settings_downtimeend", 0);

                if(downtimeEnd==0) {
                    hour = 12;
                    minute = 0;
                } else {
                    String preTime = String.format("%04d", downtimeEnd);
                    hour = Integer.parseInt(preTime.substring(0,2));
                    minute = Integer.parseInt(preTime.substring(2));
                }

                TimePickerDialog mTimePicker;
                mTimePicker = new TimePickerDialog(SettingsManagement.this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                        String hours = "";
                        String minutes = "";

                        if(selectedHour<10){
                            hours = "0" + selectedHour;
                        } else {
                            hours = Integer.toString(selectedHour);
                        }

                        if(selectedMinute<10){
                            minutes = "0" + selectedMinute;
                        } else {
                            minutes = Integer.toString(selectedMinute);
                        }

                        String prettyTime = hours + ":" + minutes;
                        String dataTime = hours + minutes;

                        int dataTimeInt = Integer.parseInt(dataTime);

                        appSettings.put("settings_downtimeend", dataTimeInt);

                        textbuttonDowntimeEndTime.setText(prettyTime);


                        // The same comparison seen from the end side: with start 2300 and a picked
                        // 06:15, 615 is less than 2300, giving "next day". Skipped when no start
                        // is stored.
                        int downtimeStart = appSettings.getInt("settings_downtimestart", 0);
                        if(downtimeStart != 0) {
                            if(downtimeStart > dataTimeInt) {
                                textbuttonDowntimeEndNote.setText("next day");
                            } else {
                                textbuttonDowntimeEndNote.setText("that day");
                            }
                        }
                    }
                }, hour, minute, false);
                mTimePicker.setTitle("Set Downtime End");
                mTimePicker.setMessage("");
                mTimePicker.show();

            }
        });


        // A single Toast is created here and reused for every press, with its text replaced before
        // each show.
        final Toast countdown = Toast.makeText(getApplicationContext(), "", Toast.LENGTH_SHORT);

        completelyResetApplicationDeleteData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The wipe check comes before the increment, so one press either counts or wipes,
                // never both. Presses one to nine raise the counter to 1 through 9 and report 9
                // down to 1 clicks left. The tenth press finds 9 and calls
                // ActivityManager.clearApplicationUserData, which erases this app's stored data,
                // the preference store included.
                if(selfDestructTenClicks==9){
                    ((ActivityManager) getApplicationContext().getSystemService(ACTIVITY_SERVICE)).clearApplicationUserData();
                    countdown.setText("ALL DATA DESTROYED");
                    countdown.show();
                }

                if(selfDestructTenClicks < 9) {
                    selfDestructTenClicks = selfDestructTenClicks + 1;
                    int clicksLeft = 10 - selfDestructTenClicks;
                    countdown.setText(clicksLeft + " CLICKS UNTIL SELF DESTRUCT");
                    countdown.show();
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Synchronise choices from Widget
        final Switch switchMuted = (Switch) findViewById(R.id.switch_mute);
        // The listener is attached by now, so when the stored value differs from the switch,
        // setChecked fires it. That writes the same value back and sends the widget refresh
        // broadcast again.
        boolean muted = appSettings.getBoolean("settings_muted", false);
        switchMuted.setChecked(muted);

        // Reset delete all data
        selfDestructTenClicks = 0;

        // Reattach advanced settings to corresponding textview
        LinearLayout panelSetAdv = (LinearLayout) findViewById(R.id.panel_settings_adv);
        TextView panelSetAdvTitle = (TextView) findViewById(R.id.toggle_panel_set_adv_txt);
        // The panel's open state is read from the store rather than from the view, so the panel
        // returns as the user left it even after the activity is recreated. The up arrow marks it
        // open, the down arrow closed.
        boolean panelStateSetAdv = appSettings.getBoolean("panel_state_set_adv", false);
        // Reset the panel states to the preference values
        if(panelStateSetAdv) {
            panelSetAdv.setVisibility(View.VISIBLE);
            panelSetAdvTitle.setCompoundDrawablesWithIntrinsicBounds( 0, 0, R.drawable.ic_keyboard_arrow_up_black_24dp, 0);

        } else {
            panelSetAdv.setVisibility(View.GONE);
            panelSetAdvTitle.setCompoundDrawablesWithIntrinsicBounds( 0, 0, R.drawable.ic_keyboard_arrow_down_black_24dp, 0);
        }

    }

    @Override
    public void onBackPressed() {
        // onStop resets the counter as well, so leaving the screen by any path restarts the
        // ten-press count.
        super.onBackPressed();
        // Reset delete all data
        selfDestructTenClicks = 0;
    }

    @Override
    protected void onStop() {
        // Even a brief trip away from this screen restarts the wipe countdown.
        super.onStop();
        // Reset delete all data
        selfDestructTenClicks = 0;
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

        SettingsManagement.this.finish();

    }

    /**
     * Inverts the stored panel flag from its stored value, but sets visibility from the panel's
     * current view state. The two stay in step because onResume sets the view from the flag. The
     * title is looked up inside the passed view rather than the whole activity.
     */
    public void togglePanelSetAdv(View view) {

        LinearLayout panel = (LinearLayout) findViewById(R.id.panel_settings_adv);
        TextView title =(TextView) view.findViewById(R.id.toggle_panel_set_adv_txt);

        if(appSettings.getBoolean("panel_state_set_adv", false)) {
            appSettings.put("panel_state_set_adv", false);
        } else {
            appSettings.put("panel_state_set_adv", true);
        }


        if (panel.getVisibility()== View.GONE) {
            panel.setVisibility(View.VISIBLE);
            title.setCompoundDrawablesWithIntrinsicBounds( 0, 0, R.drawable.ic_keyboard_arrow_up_black_24dp, 0);
        } else {
            panel.setVisibility(View.GONE);
            title.setCompoundDrawablesWithIntrinsicBounds( 0, 0, R.drawable.ic_keyboard_arrow_down_black_24dp, 0);
        }
    }
}
