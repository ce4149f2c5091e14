/*
 * Shows the settings screen and, for a logged-in user, sends nickname and licence-plate changes to
 * the server. The activity only hosts PrefsFragment, which listens to the default shared
 * preferences. A changed language restarts the activity with the new locale. A changed nickname or
 * plate is posted through the shared Volley queue with the session parameters from
 * getDefaultSendParams. An acceptance updates the stored value, the accepted copy and the entry's
 * title; a refusal shows the server's message and puts the accepted value back into the entry.
 */
package me.pelberen.messanger.preferences;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

import me.pelberen.messanger.R;
import me.pelberen.messanger.lang.ELang;
import me.pelberen.messanger.response.NicknameLicencePlateResponse;
import me.pelberen.messanger.response.NicknameRegResponse;
import me.pelberen.messanger.restful.PelberenQueue;
import me.pelberen.messanger.restful.PelberenWS;
import me.pelberen.messanger.restful.GsonRequest;
import me.pelberen.messanger.shared.MenuSelect;

public class PrefsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment replaces the whole content view, so the activity has no layout of its own.
        getFragmentManager().beginTransaction().replace(android.R.id.content, new PrefsFragment()).commit();

    }

    public static class PrefsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
        // The last nickname and plate the server accepted. The entries store a new value before
        // the server answers, so a refused value is put back from these.
        private String acceptedNickname, acceptedKfz;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            boolean logged = false;
            // The logged-in preference layout is loaded only when a hash string is stored.
            // Otherwise no preferences are added here, and the logout button and entry setup below
            // are skipped.
            if (!PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(getString(R.string.pref_hashstr), "").isEmpty()){
                addPreferencesFromResource(R.xml.prefs_logged);
                logged = true;
            }

            getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

            if (logged) {

                Preference button = findPreference("logout");
                button.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference arg0) {

                        MenuSelect.logOut(getActivity());

                        return true;
                    }
                });


                // The stored values become the accepted copies, so later edits are compared
                // against what was saved before this screen opened.
                String nickname = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(getString(R.string.pref_nickname), "");
                String kfz = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(getString(R.string.pref_licence_plates), "");
                acceptedNickname = nickname;
                acceptedKfz = kfz;


                // An empty value leaves the title from the layout; a stored value is shown as the
                // title itself.
                if (nickname != null && !nickname.isEmpty()) {
                    findPreference(getString(R.string.pref_nickname)).setTitle(nickname);
                }
                if (kfz != null && !kfz.isEmpty()) {
                    findPreference(getString(R.string.pref_licence_plates)).setTitle(kfz);
                }

                ((EditTextPreference) findPreference(getString(R.string.pref_nickname))).setText(nickname);
                ((EditTextPreference) findPreference(getString(R.string.pref_licence_plates))).setText(kfz);
            }
        }

        /**
         * Sets the chosen locale on the base context's resources, then finishes the activity and
         * starts it again with its own intent, without animation, so every screen text is loaded
         * anew in that language.
         */
        private void changeLang(ELang lang) {
            Configuration config = new Configuration();
            config.locale = lang.getLocale();
            getActivity().getBaseContext().getResources().updateConfiguration(config, getResources().getDisplayMetrics());

            Intent intent = getActivity().getIntent();

            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            getActivity().finish();
            startActivity(intent);
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            // This runs after the new value is stored, so getValue() and getText() return the
            // user's new input. Language values must match an ELang name exactly, or valueOf
            // throws. A nickname or plate put back to the accepted one is not sent again.
            if(key.equals("language_pref")) {
                ListPreference languages = (ListPreference) findPreference("language_pref");
                changeLang(ELang.valueOf(languages.getValue()));
            }
            else if(key.equals(getString(R.string.pref_nickname)) && !prefs.getString(key, "").equals(acceptedNickname)){
                EditTextPreference nickname = (EditTextPreference) findPreference(getString(R.string.pref_nickname));
                changeNickname(nickname.getText());
            }
            else if (key.equals(getString(R.string.pref_licence_plates)) && !prefs.getString(key, "").equals(acceptedKfz)){
                EditTextPreference kfz = (EditTextPreference) findPreference(getString(R.string.pref_licence_plates));
                changeKfz(kfz.getText());
            }
        }

        /**
         * Sends the new plate together with the stored nickname. The plate is handed to the
         * success listener so the accepted value is known when the answer arrives.
         */
        private void changeKfz(final String kfz) {

            // This reads whatever nickname is stored under the nickname key at the time of the
            // call.
            String nickname = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(getString(R.string.pref_nickname), "");

            Map<String, String> params = getDefaultSendParams();
            params.put("nickname", nickname);
            params.put("kfz", kfz);

            RequestQueue rq = PelberenQueue.getRequestQueue();

            GsonRequest<NicknameLicencePlateResponse> gReq = PelberenWS.nicknameLicencePlate(nicknameLicencePlateSuccessListener(kfz), errorListener(), params);

            rq.add(gReq);

        }

        private Response.Listener<NicknameLicencePlateResponse> nicknameLicencePlateSuccessListener(final String kfz) {
            return  new Response.Listener<NicknameLicencePlateResponse>() {
                @Override
                public void onResponse(NicknameLicencePlateResponse response) {
                    // A result of 0 means the server accepted the change; any other value counts
                    // as a refusal.
                    if (response.getResult() == 0){
                        // An accepted empty plate is neither stored again nor shown, and
                        // acceptedKfz keeps its previous value.
                        if (!kfz.isEmpty()){
                            saveInSharedProperties(getString(R.string.pref_licence_plates), kfz);
                            acceptedKfz = kfz;
                            findPreference(getString(R.string.pref_licence_plates)).setTitle(kfz);
                            Toast.makeText(getActivity(), R.string.reg_licence_plate_success, Toast.LENGTH_LONG).show();
                        }
                    }
                    else{
                        // Shows the server's error text and puts the last accepted plate back.
                        Toast.makeText(getActivity(), response.getErrorMsg(), Toast.LENGTH_LONG).show();
                        ((EditTextPreference) findPreference(getString(R.string.pref_licence_plates))).setText(acceptedKfz);
                    }
                }
            };
        }

        /**
         * Unlike the plate, the nickname is parked under "tmp_nickname" and read back by the
         * success listener, so the listener itself takes no argument.
         */
        private void changeNickname(String nickname) {
            Map<String, String> params = getDefaultSendParams();
            params.put("nickname", nickname);

            saveInSharedProperties("tmp_nickname", nickname);

            RequestQueue rq = PelberenQueue.getRequestQueue();

            GsonRequest<NicknameRegResponse> gReq = PelberenWS.nicknameRegister(nicknameRegSuccessListener(), errorListener(), params);

            rq.add(gReq);
        }

        private Response.Listener<NicknameRegResponse> nicknameRegSuccessListener() {
            return new Response.Listener<NicknameRegResponse>() {
                @Override
                public void onResponse(NicknameRegResponse response) {
                    if (response.getResult() == 0){

                        String tmpNickname = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("tmp_nickname", "");
                        // An empty parked value skips the update, so the old title and accepted
                        // nickname stay.
                        if (!tmpNickname.isEmpty()){
                            saveInSharedProperties(getString(R.string.pref_nickname), tmpNickname);
                            acceptedNickname = tmpNickname;
                            findPreference(getString(R.string.pref_nickname)).setTitle(tmpNickname);
                            Toast.makeText(getActivity(), R.string.reg_nickname_success, Toast.LENGTH_LONG).show();
                        }
                    }else{
                        // After the server's error text, acceptedNickname is put back into the
                        // entry. That write fires onSharedPreferenceChanged again, which sends no
                        // request because the value equals the accepted one.
                        Toast.makeText(getActivity(), response.getErrorMsg(), Toast.LENGTH_LONG).show();
                        ((EditTextPreference) findPreference(getString(R.string.pref_nickname))).setText(acceptedNickname);
                    }
                }
            };
        }

        /**
         * Shared by both requests; a Volley failure only shows its message, and the entry keeps
         * the value the user typed.
         */
        private Response.ErrorListener errorListener() {
            return new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Toast.makeText(getActivity(), error.getMessage(), Toast.LENGTH_LONG).show();
                }
            };
        }

        /**
         * commit writes synchronously, so the value is readable as soon as this returns.
         */
        final void saveInSharedProperties(String key, String value){

            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());

            SharedPreferences.Editor editor = settings.edit();

            editor.putString(key, value);

            editor.commit();
        }

        /**
         * Builds the session fields every request carries. With nothing stored, hashstr is empty,
         * sender is "-1" and lang is "de"; for a stored user id 7, sender is "7".
         */
        protected Map<String, String> getDefaultSendParams(){

            Map<String, String> params = new HashMap<>();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

            params.put("hashstr", prefs.getString(getString(R.string.pref_hashstr), ""));
            params.put("sender", String.valueOf(prefs.getInt(getString(R.string.pref_user_id), -1)));
            params.put("lang", prefs.getString("language_pref", "de"));

            return params;
        }

        /**
         * Attached again on resume and detached on pause, so preference changes made while the
         * fragment is not in front send no requests and restart nothing.
         */
        @Override
        public void onResume() {
            super.onResume();
            getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onPause() {
            super.onPause();
            getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        }
    }
}
