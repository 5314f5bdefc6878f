/*
 * Edits a Wake-on-LAN target (MAC, broadcast address, port) kept as named patterns, each in its
 * own private preference file, with the current pattern's values mirrored in the default
 * preferences that the edit fields write to. Choosing a pattern copies its file into the default
 * preferences. Save copies them back into the current pattern's file. Send copies them into
 * WakeUpOnLAN's static fields and, after a short delay, submits a RunnableTask to a single-thread
 * executor. The task's result returns through setTextAsync on the GUI thread as a toast, and any
 * fields in error are highlighted.
 */
package asia.remix.WakeUpOnLAN;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

public class ActivityPreference extends PreferenceActivity {

    static final String TAG = "ActivityPreference";

    /**
     * Keys shared by the default preferences and each pattern file; strKeyPattern also prefixes
     * pattern file names.
     */
    static final String strKeyMac    = "addressMac";
    static final String strKeyBroadcast  = "addressBroadcast";
    static final String strKeyPort = "port";
    static final String strKeyPattern = "pattern";

    /**
     * Fallbacks used only when changePattern fills the edit fields from a pattern file that lacks
     * a key.
     */
    static final String strDefaultMac = "-----";
    static final String strDefaultBroadcast = "...";
    static final String strDefaultPort = "2303";
    /**
     * Not final: onCreate replaces it with the first value of the pattern list.
     */
    static String strDefaultPattern = "1";
    static final String strEmpty = "";
    static final String strURL = "http://www.sample-author.example/";
    static final String strUnselected="Unselected";

    /**
     * Replaced in onCreate by the R.string.changed text; appended to the list summary after an
     * edit to show the values are unsaved.
     */
    static String strStatus = " [not saved]";
    private ListPreference   listPreference;
    private EditTextPreference   editTextPreferenceMac;
    private EditTextPreference   editTextPreferenceBroadcast;
    private EditTextPreference   editTextPreferencePort;

    TextView textViewMessage;
    TextView textViewCopyright;
    Button   buttonCancel;
    Button   buttonSave;
    Button   buttonSend;

    CharSequence[] entriesPattern;
    CharSequence[] valuesPattern;
    /**
     * sharedPrefMain is the default preferences holding the working values; sharedPrefSub is
     * reopened for whichever pattern file is being read or written.
     */
    SharedPreferences sharedPrefMain;
    SharedPreferences sharedPrefSub;

    Handler handlerGuiThread;
    ExecutorService executorService;
    /**
     * Holds the Future of the most recent submission to executorService.
     */
    Future taskPending;
    Runnable runnableStarterTask;

    /**
     * Values are trimmed; a missing pattern falls back to strDefaultPattern, while missing address
     * or port keys give an empty string.
     */
    public String getSharedPrefPattern(){return sharedPrefMain.getString(strKeyPattern,strDefaultPattern).trim();}
    public String getSharedPrefMac(SharedPreferences sp){return sp.getString(strKeyMac,strEmpty).trim();}
    public String getSharedPrefBroadcast(SharedPreferences sp){return sp.getString(strKeyBroadcast,strEmpty).trim();}
    public String getSharedPrefPort(SharedPreferences sp){return sp.getString(strKeyPort,strEmpty).trim();}

    /**
     * These only stage a value in the editor; the caller must commit.
     */
    public void setSharedPrefPattern(SharedPreferences.Editor editor,String strValue){editor.putString(strKeyPattern, strValue);}
    public void setSharedPrefMac(SharedPreferences.Editor editor,String strValue){editor.putString(strKeyMac, strValue);}
    public void setSharedPrefBroadcast(SharedPreferences.Editor editor,String strValue){editor.putString(strKeyBroadcast, strValue);}
    public void setSharedPrefPort(SharedPreferences.Editor editor,String strValue){editor.putString(strKeyPort, strValue);}

 /**
  * Runs the first-launch seeding before any summaries are read, so the default preferences already
  * hold a pattern and its values.
  */
 @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preferences);
        addPreferencesFromResource(R.xml.preference);
        if (BuildConfig.DEBUG) Log.d(TAG, "\u2605onCreate()");

        strStatus = (String) getResources().getText(R.string.changed);

        textViewMessage   = findViewById(R.id.message);
        textViewCopyright = findViewById(R.id.copyright);
        textViewCopyright.setOnClickListener(textViewCopyright_OnClickListener);

        buttonCancel = findViewById(R.id.btnCancel);
        buttonCancel.setOnClickListener(buttonCancel_OnClickListener);
        buttonSave   = findViewById(R.id.btnSave);
        buttonSave.setOnClickListener(buttonSave_OnClickListener);
        buttonSend   = findViewById(R.id.btnSend);
        buttonSend.setOnClickListener(buttonSend_OnClickListener);

        listPreference = (ListPreference) findPreference(strKeyPattern);
        entriesPattern = listPreference.getEntries();
        valuesPattern = listPreference.getEntryValues();
        // Must run before the first-launch check below, which uses this value to name the seeded
        // file.
        strDefaultPattern = ((String)valuesPattern[0]).trim();

        editTextPreferenceMac = (EditTextPreference) findPreference(strKeyMac);
        editTextPreferenceBroadcast = (EditTextPreference) findPreference(strKeyBroadcast);
        editTextPreferencePort = (EditTextPreference) findPreference(strKeyPort);

        listPreference.setOnPreferenceChangeListener(listPreference_OnPreferenceChangeListener);
        editTextPreferenceMac.setOnPreferenceChangeListener(editTextPreference_OnPreferenceChangeListener);
        editTextPreferenceBroadcast.setOnPreferenceChangeListener(editTextPreference_OnPreferenceChangeListener);
        editTextPreferencePort.setOnPreferenceChangeListener(editTextPreference_OnPreferenceChangeListener);

        sharedPrefMain = PreferenceManager.getDefaultSharedPreferences(this);
        String strPattern = sharedPrefMain.getString(strKeyPattern,null);
        // No stored pattern means first launch: the default pattern's file gets sample values, and
        // changePattern then copies them into the default preferences.
        if (strPattern ==null) {
            strPattern=strDefaultPattern;

            sharedPrefSub = getSharedPreferences(strKeyPattern+strPattern, MODE_PRIVATE); // ファイル名
            SharedPreferences.Editor editor = sharedPrefSub.edit();
            setSharedPrefMac(editor, "00-13-72-98-66-F4");
            setSharedPrefBroadcast(editor, "192.168.10.255");
            setSharedPrefPort(editor, "2303");
            editor.commit();

            changePattern(listPreference,strPattern);
        }

        String strMac       = getSharedPrefMac(sharedPrefMain);
        String strBroadcast = getSharedPrefBroadcast(sharedPrefMain);
        String strPort      = getSharedPrefPort(sharedPrefMain);

        // The stored pattern must be one of the list's entry values, since setSummary uses its
        // index directly.
        setSummary(listPreference, strPattern, strEmpty);
        setSummary(editTextPreferenceMac, strMac);
        setSummary(editTextPreferenceBroadcast, strBroadcast);
        setSummary(editTextPreferencePort, strPort);
        // Created on the thread running onCreate, so posted runnables run on the GUI thread.
        handlerGuiThread = new Handler();
        executorService = Executors.newSingleThreadExecutor();
        // Reused by startAsyncTask so a pending start can be cancelled by identity.
        runnableStarterTask = new Runnable() {
            @Override
            public void run() {
                try {
                    RunnableTask asyncTask = new RunnableTask(ActivityPreference.this);
                    taskPending = executorService.submit(asyncTask); // 投げる(=プールされている)
                } catch(RejectedExecutionException e) {
                    Toast.makeText(getApplicationContext(),"ERROR\n" + e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        };
    }

    /**
     * removeCallbacks first, so taps less than 200 ms apart collapse into one send: taps at 0 ms
     * and 100 ms submit a single task at 300 ms.
     */
    protected void startAsyncTask() {
        // 200ms 遅延して送信タスクを開始
        handlerGuiThread.removeCallbacks(runnableStarterTask);
        handlerGuiThread.postDelayed(runnableStarterTask, 200);
    }

    // 結果を表示し、エラー項目を警告表示
    public void setTextAsync(final String text) {
        // Called from the executor thread; the toast and summary changes must happen on the GUI
        // thread, so they are posted to the handler.
        handlerGuiThread.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(),text, Toast.LENGTH_LONG).show();
                // Only fields flagged by WakeUpOnLAN change; the others keep their current
                // summary.
                if(WakeUpOnLAN.isErrorMacAddress()==true)setSummaryWarn(editTextPreferenceMac);
                if(WakeUpOnLAN.isErrorBroadcastAddress()==true)setSummaryWarn(editTextPreferenceBroadcast);
                if(WakeUpOnLAN.isErrorPort()==true)setSummaryWarn(editTextPreferencePort);
            }
        });
    }

    /**
     * Marks the field red in place of its plain summary. A field with no text shows the unselected
     * label. A field that onDestroy has cleared is skipped.
     */
    private void setSummaryWarn(EditTextPreference ep){
        if(ep==null)return;
        String strSummary=ep.getText();
        if(strSummary==null)strSummary = strUnselected;
        // Stored in the shared spannableString field, replaced on each call.
        spannableString = new SpannableString(strSummary);
        spannableString.setSpan(new BackgroundColorSpan(Color.RED), 0, spannableString.length(), 0);
        ep.setSummary(spannableString);

    }

    /**
     * Makes the chosen pattern current and stores it in the main preferences. Its stored values are
     * copied there too and then shown in the edit fields and summaries. A null pattern changes
     * nothing.
     */
    public void changePattern(ListPreference listPreference,String strPattern) {
        if(strPattern!=null) {
            // File name is the key plus the pattern value, e.g. value "1" opens file "pattern1".
            sharedPrefSub = getSharedPreferences(strKeyPattern+strPattern, MODE_PRIVATE); // ファイル名
            SharedPreferences.Editor editorMain = sharedPrefMain.edit();
            setSharedPrefPattern(editorMain, strPattern);
            setSharedPrefMac(editorMain, getSharedPrefMac(sharedPrefSub));
            setSharedPrefBroadcast(editorMain, getSharedPrefBroadcast(sharedPrefSub));
            setSharedPrefPort(editorMain, getSharedPrefPort(sharedPrefSub));
            editorMain.commit();

            // Keys missing from the pattern file give the edit fields the default placeholders,
            // while the default preferences and summaries get empty strings from the getters.
            editTextPreferenceMac.setText(sharedPrefSub.getString(strKeyMac,strDefaultMac));
            editTextPreferenceBroadcast.setText(sharedPrefSub.getString(strKeyBroadcast,strDefaultBroadcast));
            editTextPreferencePort.setText(sharedPrefSub.getString(strKeyPort,strDefaultPort));

            setSummary(listPreference, strPattern, strEmpty);
            setSummary(editTextPreferenceMac  , getSharedPrefMac(sharedPrefSub));
            setSummary(editTextPreferenceBroadcast  , getSharedPrefBroadcast(sharedPrefSub));
            setSummary(editTextPreferencePort , getSharedPrefPort(sharedPrefSub));
        }
    }

    /**
     * Summary is the entry label, a space, then strSub; e.g. label "PC" with strStatus gives "PC"
     * followed by the unsaved marker.
     */
    public void setSummary(ListPreference lp,String	strValue,String	strSub){
        if(strValue == null)lp.setSummary(strUnselected);
        else {
            int intId = lp.findIndexOfValue(strValue);
            if (BuildConfig.DEBUG) Log.d(TAG, "\u2605" + intId + "\u2605" + strValue + "\u2605");
            lp.setSummary(String.format("%s %s", entriesPattern[intId], strSub));
        }
    }

    /**
     * A null value shows the unselected label instead of a blank summary.
     */
    private void setSummary(EditTextPreference ep,String	str) {
        if (BuildConfig.DEBUG) Log.d(TAG, "\u2605setSummary()"+str) ;
        if(str == null)ep.setSummary(strUnselected);
        else	  ep.setSummary(str);
    }
    protected void onStart() {
     	super.onStart();
        if (BuildConfig.DEBUG) Log.d(TAG, "\u2605onStart()") ;
    }
    protected void onResume() {
        super.onResume();
        if (BuildConfig.DEBUG) Log.d(TAG, "\u2605onResume()");
    }
    protected void onPause() {
        super.onPause();
        if (BuildConfig.DEBUG) Log.d(TAG, "\u2605onPause()") ;
    }
    /**
     * Undoes onStop, which disables these same widgets while the screen is not visible.
     */
    public void onRestart() {
        if (BuildConfig.DEBUG) Log.d(TAG, "\u2605onRestart()");
        super.onRestart();
        textViewMessage      .setEnabled(true);
        textViewCopyright    .setEnabled(true);
        buttonCancel         .setEnabled(true);
        buttonSave           .setEnabled(true);
        buttonSend           .setEnabled(true);
        listPreference       .setEnabled(true);
        editTextPreferenceMac.setEnabled(true);
        editTextPreferenceBroadcast.setEnabled(true);
        editTextPreferencePort.setEnabled(true);
    }

    public void onStop() {
        if (BuildConfig.DEBUG) Log.d(TAG, "\u2605onStop()");
        super.onStop();
        textViewMessage      .setEnabled(false);
        textViewCopyright    .setEnabled(false);
        buttonCancel         .setEnabled(false);
        buttonSave           .setEnabled(false);
        buttonSend           .setEnabled(false);
        listPreference       .setEnabled(false);
        editTextPreferenceMac.setEnabled(false);
        editTextPreferenceBroadcast.setEnabled(false);
        editTextPreferencePort.setEnabled(false);
    }

    /**
     * Listeners are detached and fields cleared after the superclass call. A task still pending
     * may call setTextAsync after this point. The executor shuts down once a send tapped just
     * before has been handed to it.
     */
    public void onDestroy() {
        if (BuildConfig.DEBUG) Log.d(TAG, "\u2605onDestroy()");
        super.onDestroy();
        handlerGuiThread.postDelayed(new Runnable() {
            @Override
            public void run() {
                executorService.shutdown();
            }
        }, 200);
        textViewCopyright    .setOnClickListener(null);
        buttonCancel         .setOnClickListener(null);
        buttonSave           .setOnClickListener(null);
        buttonSend           .setOnClickListener(null);

         listPreference       .setOnPreferenceChangeListener(null);
        editTextPreferenceMac.setOnPreferenceChangeListener(null);
        editTextPreferenceBroadcast.setOnPreferenceChangeListener(null);
        editTextPreferencePort.setOnPreferenceChangeListener(null);

        textViewMessage      = null;
        textViewCopyright    = null;
        buttonCancel         = null;
        buttonSave           = null;
        buttonSend           = null;
        listPreference       = null;
        editTextPreferenceMac  = null;
        editTextPreferenceBroadcast = null;
        editTextPreferencePort = null;

    }
    /**
     * Opens strURL in whatever app handles ACTION_VIEW.
     */
    private View.OnClickListener textViewCopyright_OnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(BuildConfig.DEBUG)Log.d(TAG, "\u2605textViewCopyright");
            Uri uri = Uri.parse(strURL);
            Intent i = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(i);
        }
    };
    /**
     * Leaves the pattern file as it was; edits already persisted in the default preferences stay
     * there.
     */
    private View.OnClickListener buttonCancel_OnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(BuildConfig.DEBUG)Log.d(TAG, "\u2605buttonCancel");
            finish();//この画面を終了して前の画面へ戻る
        }
    };
    /**
     * Copies the working values into the current pattern's file, then redraws the summaries with
     * an empty suffix, which removes the unsaved marker.
     */
    private View.OnClickListener buttonSave_OnClickListener  = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(BuildConfig.DEBUG)Log.d(TAG, "\u2605buttonSave");
            String strPattern = getSharedPrefPattern();
            sharedPrefSub = getSharedPreferences(strKeyPattern+strPattern, MODE_PRIVATE); // ファイル名
            SharedPreferences.Editor editor = sharedPrefSub.edit();
            setSharedPrefMac(editor, getSharedPrefMac(sharedPrefMain));
            setSharedPrefBroadcast(editor, getSharedPrefBroadcast(sharedPrefMain));
            setSharedPrefPort(editor, getSharedPrefPort(sharedPrefMain));
            editor.commit();

            setSummary(listPreference             ,getSharedPrefPattern(),strEmpty);
            setSummary(editTextPreferenceMac      ,getSharedPrefMac(sharedPrefMain));
            setSummary(editTextPreferenceBroadcast,getSharedPrefBroadcast(sharedPrefMain));
            setSummary(editTextPreferencePort     ,getSharedPrefPort(sharedPrefMain));
            int intId=listPreference.findIndexOfValue(strPattern);
            Toast.makeText(
                    getApplicationContext(),
                    "Saved" + "\n" + entriesPattern[intId], Toast.LENGTH_LONG)
                    .show();
        }
    };
    /**
     * The values are copied into WakeUpOnLAN when tapped; the send itself starts 200 ms later
     * through startAsyncTask.
     */
    private View.OnClickListener buttonSend_OnClickListener  = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(BuildConfig.DEBUG)Log.d(TAG, "\u2605buttonSend");
            WakeUpOnLAN.strMac       = getSharedPrefMac(sharedPrefMain);
            WakeUpOnLAN.strBroadcast = getSharedPrefBroadcast(sharedPrefMain);
            WakeUpOnLAN.strPort      = getSharedPrefPort(sharedPrefMain);
            startAsyncTask();
        }
    };
    SpannableString spannableString =null;
    /**
     * changePattern already commits the new pattern; returning true lets the list store and show
     * it as well.
     */
    private Preference.OnPreferenceChangeListener listPreference_OnPreferenceChangeListener  = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            if(BuildConfig.DEBUG)Log.d(TAG, "\u2605onPreferenceChange()"+preference.toString()) ;
            changePattern((ListPreference)preference,(String)newValue);
            return true;
        }
    };
    /**
     * Shows the new value and marks the list summary as unsaved until Save copies the values into
     * the pattern file.
     */
    private Preference.OnPreferenceChangeListener editTextPreference_OnPreferenceChangeListener  = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            if(BuildConfig.DEBUG)Log.d(TAG, "\u2605onPreferenceChange()"+preference.toString()) ;
            setSummary((EditTextPreference)preference,(String)newValue);
            setSummary(listPreference,getSharedPrefPattern(),strStatus);
            return true;
        }
    };
}
