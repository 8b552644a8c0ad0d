/*
 * Lists installed apps in a filterable ListView, where each row shows the app's icon, name and
 * package name, and tapping the row turns monitoring for that package on or off. All per-app state
 * goes through a ListenPreferences instance: the monitored flag is stored under the bare package
 * name, and every other setting is stored under a key built from the package name plus a dotted
 * suffix. getView binds a row and attaches two click handlers: one toggles the monitored flag, the
 * other opens a dialog whose controls write each change to storage as soon as it happens.
 * getFilter swaps the list that getCount and getView read from, either for a text search or for
 * the special phrase that lists only monitored apps.
 */
package io.newimage.bitticker;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Holds two list references: itemsArrayList is the full source, and itemsArrayFiltered is what the
 * list currently displays. Both start as the same object.
 */
public class MyListAdapter extends ArrayAdapter<Item> implements Filterable {
    private Context context;
    private ArrayList<Item> itemsArrayList;
    private ArrayList<Item> itemsArrayFiltered;
    /**
     * A single holder shared by every getView call. It is reassigned from the row's tag on each
     * call before any use, so it always refers to the row currently being bound.
     */
    private ViewHolder holder = null;

    /**
     * Reads and writes the per-app flags, ints and strings used in this adapter. Nothing here
     * keeps its own copy of those values, so every display is read fresh from it.
     */
    private ListenPreferences listenSettings;
    private LayoutInflater inflater;
    private PackageManager pkgManager;

    /**
     * The caller's list is kept by reference, not copied, so the full list and the displayed list
     * are the same object until a filter result replaces the displayed one.
     */
    public MyListAdapter(Context context, ArrayList<Item> items) {
        super(context, R.layout.row, items);
        this.context = context;
        this.pkgManager = context.getPackageManager();
        this.itemsArrayList = items;
        this.itemsArrayFiltered = items;
        inflater = LayoutInflater.from(context);
        listenSettings = new ListenPreferences(context);
    }

    /**
     * Binds the row at position in the displayed list. Listeners are set again on every call
     * because a recycled row still carries the listeners of whatever position it showed before.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A new row is inflated and its child views are looked up only once, then cached in a
        // ViewHolder stored as the view's tag; recycled rows reuse that cached lookup.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.row, null);

            holder.itemRow = (LinearLayout) convertView.findViewById(R.id.list_row_toggle);
            holder.itemSettings = (ImageView) convertView.findViewById(R.id.settings);
            holder.itemCheckbox = (CheckBox) convertView.findViewById(R.id.appselect);
            holder.itemAppName = (TextView) convertView.findViewById(R.id.appname);
            holder.itemPkgName = (TextView) convertView.findViewById(R.id.pkgname);
            holder.itemIcon = (ImageView) convertView.findViewById(R.id.appicon);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }


        // Name and package come from the displayed list, so after a search, position 0 means the
        // first match and not the first installed app.
        final String pkgName = itemsArrayFiltered.get(position).pkgName;
        holder.itemPkgName.setText(pkgName);
        holder.itemAppName.setText(itemsArrayFiltered.get(position).appName);

        // If the package can no longer be found, the default icon is shown, so a recycled row
        // does not keep the icon it already had.
        try {
            ApplicationInfo app = pkgManager.getApplicationInfo(pkgName, 0);
            holder.itemIcon.setImageDrawable(pkgManager.getApplicationIcon(app));
        } catch (PackageManager.NameNotFoundException e) {
            holder.itemIcon.setImageDrawable(pkgManager.getDefaultActivityIcon());
        }

        // The checkbox only mirrors the stored flag. Making it neither focusable nor clickable
        // lets the touch reach the row's own click listener, which does the toggling.
        holder.itemCheckbox.setFocusable(false);
        holder.itemCheckbox.setClickable(false);
        // A package that was never toggled reads as false, which means not monitored.
        boolean state = listenSettings.getBoolean(pkgName, false);

        if (state) {
            holder.itemRow.setBackgroundColor(0x11FFFFFF); // faint translucent white highlight
            holder.itemCheckbox.setChecked(true);
        } else {
            // Both branches set the background and the check state, so a recycled row never keeps
            // the highlight from its previous package.
            holder.itemRow.setBackgroundColor(0x00000000);
            holder.itemCheckbox.setChecked(false);
        }

        // TOGGLE MONITORED IF TOUCHED LIST
        holder.itemRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles the stored flag, so a package stored as false becomes true and the
                // reverse. notifyDataSetChanged then rebinds the visible rows, and getView
                // repaints the highlight and checkbox from the new value.
                final boolean state = listenSettings.getBoolean(itemsArrayFiltered.get(position).pkgName, false);

                listenSettings.put(pkgName, !state);
                notifyDataSetChanged();
            }
        });

        // APP SETTINGS COGWHEEL BUTTON
        holder.itemSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Settings Management Descriptors
                final String pkgName = itemsArrayFiltered.get(position).pkgName;
                // Every key below begins with the package name, so two apps never share a setting.
                // For example, a package "a.b" stores its age limit under
                // "a.b.setting.filter.age.val".
                final String displayKey = pkgName + ".setting.display";
                final String customTextKey = pkgName + ".setting.display.customtext";

                final String groupheaderKey = pkgName + ".setting.filter.groupheaders";
                final String ongoingKey = pkgName + ".setting.filter.ongoing";
                final String progressKey = pkgName + ".setting.filter.progress";
                final String ageKey = pkgName + ".setting.filter.age";
                final String agevalKey = pkgName + ".setting.filter.age.val";
                final String varlenTitleKey = pkgName + ".setting.display.title.val";
                final String varlenTextKey = pkgName + ".setting.display.text.val";
                final String varlenSubtextKey = pkgName + ".setting.display.subtext.val";
                final String varlenInfotextKey = pkgName + ".setting.display.infotext.val";

                final String categorymgmtKey = pkgName + ".setting.categorymgmt";

                // DIALOG FOR APP SPECIFIC SETTINGS CONFIGURATIONS HERE
                android.support.v7.app.AlertDialog.Builder appSettingsDialog = new android.support.v7.app.AlertDialog.Builder(context);
                // A new dialog view is inflated on each tap, so controls never carry values over
                // from another app's dialog.
                final View appSettingsDialogView = inflater.inflate(R.layout.dialog_appsettings, null, false);
                appSettingsDialog.setView(appSettingsDialogView);

                // Settings are stored as they change, so the button only closes the dialog
                appSettingsDialog.setPositiveButton("DONE", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int id) {
                        // nothing needed
                    }
                });

                // Initialization of app settings dialog form elements
                final TextView appSettingsHeader = (TextView) appSettingsDialogView.findViewById(R.id.app_settings_header);
                final RadioGroup radioDisplayGroup = (RadioGroup) appSettingsDialogView.findViewById(R.id.radio_displaygroup);
                final RadioButton radioDisplayTB = (RadioButton) appSettingsDialogView.findViewById(R.id.radio_displayTB);
                final RadioButton radioDisplayBT = (RadioButton) appSettingsDialogView.findViewById(R.id.radio_displayBT);
                final RadioButton radioDisplayA = (RadioButton) appSettingsDialogView.findViewById(R.id.radio_displayA);
                final RadioButton radioDisplayCUST = (RadioButton) appSettingsDialogView.findViewById(R.id.radio_displayCUST);

                final EditText textCustomDisplay = (EditText) appSettingsDialogView.findViewById(R.id.custom_display_text);

                final Switch switchBlockHeaders = (Switch) appSettingsDialogView.findViewById(R.id.switch_headerblocker);
                final Switch switchBlockOngoing = (Switch) appSettingsDialogView.findViewById(R.id.switch_ongoingblocker);
                final Switch switchBlockProgress = (Switch) appSettingsDialogView.findViewById(R.id.switch_progressblocker);
                final Switch switchBlockAge = (Switch) appSettingsDialogView.findViewById(R.id.switch_ageblocker);
                final SeekBar seekBlockAgeVal = (SeekBar) appSettingsDialogView.findViewById(R.id.seekbar_agefilter);
                final TextView textBlockAgeVal = (TextView) appSettingsDialogView.findViewById(R.id.seekbar_agefilter_val);
                final TableRow visualGroupBlockAge = (TableRow) appSettingsDialogView.findViewById(R.id.visualgroup_agefilter);

                final SeekBar seekVarlenTitle = (SeekBar) appSettingsDialogView.findViewById(R.id.seekbar_varlen_title);
                final SeekBar seekVarlenText = (SeekBar) appSettingsDialogView.findViewById(R.id.seekbar_varlen_text);
                final SeekBar seekVarlenSubtext = (SeekBar) appSettingsDialogView.findViewById(R.id.seekbar_varlen_subtext);
                final SeekBar seekVarlenInfotext = (SeekBar) appSettingsDialogView.findViewById(R.id.seekbar_varlen_infotext);
                final TextView textVarlenTitle = (TextView) appSettingsDialogView.findViewById(R.id.seekbar_varlen_title_val);
                final TextView textVarlenText = (TextView) appSettingsDialogView.findViewById(R.id.seekbar_varlen_text_val);
                final TextView textVarlenSubtext = (TextView) appSettingsDialogView.findViewById(R.id.seekbar_varlen_subtext_val);
                final TextView textVarlenInfotext = (TextView) appSettingsDialogView.findViewById(R.id.seekbar_varlen_infotext_val);

                // Initial setting of form elements
                appSettingsHeader.setText(itemsArrayFiltered.get(position).appName);

                // All four filter switches default to off when nothing is stored. They are set
                // here, before their listeners are attached, so loading a value does not write it
                // straight back.
                boolean showHeaders = listenSettings.getBoolean(groupheaderKey, false);
                switchBlockHeaders.setChecked(showHeaders);
                boolean showOngoing = listenSettings.getBoolean(ongoingKey, false);
                switchBlockOngoing.setChecked(showOngoing);
                boolean showProgress = listenSettings.getBoolean(progressKey, false);
                switchBlockProgress.setChecked(showProgress);
                boolean showAge = listenSettings.getBoolean(ageKey, false);
                switchBlockAge.setChecked(showAge);

                // A dimmed age row shows that the age filter is off. The slider still stays
                // usable.
                if (!showAge) {
                    visualGroupBlockAge.setAlpha(0.2f);
                    seekBlockAgeVal.setAlpha(0.2f);
                }

                // The age slider's progress p is shown as p + 10. A stored 0 shows 10 and a stored
                // 25 shows 35. The stored value is the raw progress, not the shown number.
                int ageFilterVal = listenSettings.getInt(agevalKey,0);
                textBlockAgeVal.setText(Integer.toString(ageFilterVal + 10));
                seekBlockAgeVal.setProgress(ageFilterVal);

                // A stored -1 (also the default) means no length limit. It is shown as "unlimited"
                // with the slider at 46, the position the listener below treats as unlimited. Any
                // other stored value v puts the slider at v and shows v + 5, so 20 shows 25.
                int varlenTitleVal = listenSettings.getInt(varlenTitleKey,-1);
                if ( varlenTitleVal == -1) {
                    textVarlenTitle.setText("unlimited");
                    seekVarlenTitle.setProgress(46);
                } else {
                    textVarlenTitle.setText(Integer.toString(varlenTitleVal + 5));
                    seekVarlenTitle.setProgress(varlenTitleVal);
                }

                // Same mapping as for the title: -1 or missing means "unlimited" at position 46,
                // otherwise progress v is shown as v + 5.
                int varlenTextVal = listenSettings.getInt(varlenTextKey,-1);
                if ( varlenTextVal == -1) {
                    textVarlenText.setText("unlimited");
                    seekVarlenText.setProgress(46);
                } else {
                    textVarlenText.setText(Integer.toString(varlenTextVal + 5));
                    seekVarlenText.setProgress(varlenTextVal);
                }

                // Same mapping as for the title, applied to the subtext length limit.
                int varlenSubtextVal = listenSettings.getInt(varlenSubtextKey,-1);
                if ( varlenSubtextVal == -1) {
                    textVarlenSubtext.setText("unlimited");
                    seekVarlenSubtext.setProgress(46);
                } else {
                    textVarlenSubtext.setText(Integer.toString(varlenSubtextVal + 5));
                    seekVarlenSubtext.setProgress(varlenSubtextVal);
                }

                // Same mapping as for the title, applied to the info text length limit.
                int varlenInfotextVal = listenSettings.getInt(varlenInfotextKey,-1);
                if ( varlenInfotextVal == -1) {
                    textVarlenInfotext.setText("unlimited");
                    seekVarlenInfotext.setProgress(46);
                } else {
                    textVarlenInfotext.setText(Integer.toString(varlenInfotextVal + 5));
                    seekVarlenInfotext.setProgress(varlenInfotextVal);
                }


                // handler for instant impact app settings changes --> following code
                switchBlockHeaders.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    // Writes the new switch state at once, so closing the dialog any way keeps the
                    // change.
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            listenSettings.put(groupheaderKey, true);
                        } else {
                            listenSettings.put(groupheaderKey, false);
                        }
                    }
                });

                switchBlockOngoing.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            listenSettings.put(ongoingKey, true);
                        } else {
                            listenSettings.put(ongoingKey, false);
                        }
                    }
                });

                switchBlockProgress.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            listenSettings.put(progressKey, true);
                        } else {
                            listenSettings.put(progressKey, false);
                        }
                    }
                });

                // Besides storing the flag, this switches the age row between full and dimmed
                // opacity, so the look follows the switch while the dialog is open.
                switchBlockAge.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            listenSettings.put(ageKey, true);
                            visualGroupBlockAge.setAlpha(1.0f);
                            seekBlockAgeVal.setAlpha(1.0f);
                        } else {
                            listenSettings.put(ageKey, false);
                            visualGroupBlockAge.setAlpha(0.2f);
                            seekBlockAgeVal.setAlpha(0.2f);
                        }
                    }
                });

                // Only the label updates while dragging. The value is written once, when the
                // finger lifts, from the last progress seen. A drag from 5 to 30 writes 30 and
                // shows 40.
                seekBlockAgeVal.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    private int currentProgress;

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        listenSettings.put(agevalKey, currentProgress);
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // nothing to do here
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        currentProgress = progress;
                        textBlockAgeVal.setText(Integer.toString(progress + 10));
                    }
                });

                // Progress 46 is written as -1, the same sentinel the loading code above turns
                // back into "unlimited". Any other progress p is written as p and shown as p + 5,
                // so dragging to 45 shows 50 and writes 45.
                seekVarlenTitle.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    private int currentProgress;

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        listenSettings.put(varlenTitleKey, currentProgress);
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // nothing to do here
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (progress == 46) {
                            currentProgress = -1;
                            textVarlenTitle.setText("unlimited");
                        } else {
                            currentProgress = progress;
                            textVarlenTitle.setText(Integer.toString(progress + 5));
                        }
                    }
                });

                // Same rule as the title slider: 46 is written as -1 and shown as "unlimited", and
                // any other p is shown as p + 5.
                seekVarlenText.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    private int currentProgress;

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        listenSettings.put(varlenTextKey, currentProgress);
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // nothing to do here
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (progress == 46) {
                            currentProgress = -1;
                            textVarlenText.setText("unlimited");
                        } else {
                            currentProgress = progress;
                            textVarlenText.setText(Integer.toString(progress + 5));
                        }
                    }
                });

                // Same rule as the title slider, for the subtext length key.
                seekVarlenSubtext.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    private int currentProgress;

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        listenSettings.put(varlenSubtextKey, currentProgress);
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // nothing to do here
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (progress == 46) {
                            currentProgress = -1;
                            textVarlenSubtext.setText("unlimited");
                        } else {
                            currentProgress = progress;
                            textVarlenSubtext.setText(Integer.toString(progress + 5));
                        }
                    }
                });

                // Same rule as the title slider, for the info text length key.
                seekVarlenInfotext.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    private int currentProgress;

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        listenSettings.put(varlenInfotextKey, currentProgress);
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // nothing to do here
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (progress == 46) {
                            currentProgress = -1;
                            textVarlenInfotext.setText("unlimited");
                        } else {
                            currentProgress = progress;
                            textVarlenInfotext.setText(Integer.toString(progress + 5));
                        }
                    }
                });


                // The stored display code selects the radio button. Codes 0, 1, 4 and 6 each map
                // to one button, a missing value reads as 0, and codes 2, 3 and 5 leave every
                // button unchecked. This runs before the group listener is attached, so loading
                // does not store anything.
                switch (listenSettings.getInt(displayKey, 0)) {
                        case 0: radioDisplayTB.setChecked(true);
                            break;
                        case 1: radioDisplayBT.setChecked(true);
                            break;
                        case 2: // unused
                            break;
                        case 3: // unused
                            break;
                        case 4: radioDisplayA.setChecked(true);
                            break;
                        case 5: // unused
                            break;
                        case 6: radioDisplayCUST.setChecked(true);
                            break;
                        default: radioDisplayTB.setChecked(true);
                            break;
                }

                // Turns the checked button's view id back into the same numeric codes the switch
                // above reads: TB to 0, BT to 1, A to 4, CUST to 6. Any other id falls back to 0.
                radioDisplayGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){

                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        // checkedId is the RadioButton selected
                        switch(checkedId) {
                            case R.id.radio_displayTB:
                                listenSettings.put(displayKey, 0);
                                break;
                            case R.id.radio_displayBT:
                                listenSettings.put(displayKey, 1);
                                break;
                            case R.id.radio_displayA:
                                listenSettings.put(displayKey, 4);
                                break;
                            case R.id.radio_displayCUST:
                                listenSettings.put(displayKey, 6);
                                break;
                            default:
                                listenSettings.put(displayKey, 0);
                                break;
                        }
                    }
                });

                // The text is filled in before the watcher is attached, so loading the stored text
                // does not trigger a write.
                textCustomDisplay.setText(listenSettings.getString(customTextKey, ""));

                textCustomDisplay.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void onTextChanged(CharSequence cs, int start, int before, int count) { }
                    @Override
                    public void beforeTextChanged(CharSequence cs, int start, int count, int after) { }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        listenSettings.put(customTextKey, editable.toString());
                    }
                });

                appSettingsDialog.create();
                appSettingsDialog.show();
            }
        });

        return convertView;
    }

    /**
     * Looks up the position in the full list, while getCount and getView count positions in the
     * displayed list.
     */
    @Override
    public Item getItem(int pos) {
        return itemsArrayList.get(pos);
    }

    /**
     * The row count follows the displayed list, so after a filter the ListView asks only for
     * positions that are valid in the filtered results.
     */
    @Override
    public int getCount() {
        return itemsArrayFiltered.size();
    }

    /**
     * Ids are plain positions, so they are not stable across filtering or data changes.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * A new Filter is built on each call. Both inner methods read and write the adapter's list
     * fields directly, not copies of them.
     */
    @Override
    public Filter getFilter() {
        Filter filter = new Filter() {

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Replaces the displayed list with the result, which is either the full source
                // list itself or a new list of copied items. The refresh then makes getCount and
                // getView use it.
                itemsArrayFiltered = (ArrayList<Item>) results.values; // has the filtered values
                notifyDataSetChanged();  // notifies the data with new filtered values
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();        // Holds the results of a filtering operation in values
                ArrayList<Item> FilteredArrList = new ArrayList<Item>();

                // If the source list reference is null, it is rebuilt as a copy of the current
                // displayed list before matching.
                if (itemsArrayList == null) {
                    itemsArrayList = new ArrayList<Item>(itemsArrayFiltered); // saves the original data in itemsArrayList
                }

                /********
                 *
                 *  If constraint(CharSequence that is received) is null or empty returns the original values (itemsArrayList)
                 *  else does the Filtering and returns FilteredArrList(Filtered)
                 *
                 ********/
                if (constraint == null || constraint.length() == 0) {
                    // set the Original result to return
                    results.count = itemsArrayList.size();
                    // An empty or null query returns the source list object itself, so the
                    // displayed list and the full list become one object again.
                    results.values = itemsArrayList;
                } else {
                    // The query is lowercased once, so both the special phrase and the text search
                    // ignore case. Typing "List Active Listeners" selects monitored apps.
                    constraint = constraint.toString().toLowerCase();
                    for (int i = 0; i < itemsArrayList.size(); i++) {
                        String pkgName = itemsArrayList.get(i).pkgName;
                        String readableName = itemsArrayList.get(i).appName;
                        // The special phrase replaces matching entirely: each item is kept only if
                        // its stored monitored flag is true, whatever the name.
                        if (constraint.equals("list active listeners")) {
                            // if the listview filter is set to list all active listeners, ignore the typed search query
                            Boolean itemIsOn = listenSettings.getBoolean(itemsArrayList.get(i).pkgName, false);

                            if (itemIsOn) {
                                // Adds a new Item built from the same package name, app name and
                                // isOn values, not the source object.
                                FilteredArrList.add(new Item(itemsArrayList.get(i).pkgName, itemsArrayList.get(i).appName, itemsArrayList.get(i).isOn)); // Filter
                            }
                        } else {
                            // proceed with searching for and adding matching pkgNames to the filtered list
                            if (pkgName.toLowerCase().contains(constraint.toString()) || readableName.toLowerCase().contains(constraint.toString())) {
                                FilteredArrList.add(new Item(itemsArrayList.get(i).pkgName, itemsArrayList.get(i).appName, itemsArrayList.get(i).isOn)); // Filter
                            }
                        }
                    }

                    // set the Filtered result to return
                    results.count = FilteredArrList.size();
                    results.values = FilteredArrList;
                }
                return results;
            }
        };
        return filter;
    }


    /**
     * Caches the six child views found once per inflated row, so later binds skip the findViewById
     * lookups.
     */
    private class ViewHolder {
        LinearLayout itemRow;
        ImageView itemSettings;
        CheckBox itemCheckbox;
        TextView itemAppName;
        TextView itemPkgName;
        ImageView itemIcon;
    }
}
