/*
 * Lists the languages from the model profile and ticks the current one. A tap stores the choice,
 * broadcasts it, switches the app's resource locale and rebuilds the screen. Loding builds the
 * adapter that onItemClick reads, and the bundle kept from OnCreate lets the rebuild pass it back
 * to onCreate. MainSettingActivity listens for the broadcast and recreates itself.
 */
package com.draronex.xsettings.ui;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.draronex.xsettings.R;
import com.draronex.xsettings.adapter.CommonAdapter;
import com.draronex.xsettings.adapter.ViewHolder;
import com.draronex.xsettings.common.Constants;
import com.draronex.xsettings.common.DocumentHelper;
import com.draronex.xsettings.model.LanguageModel;

import java.util.List;
import java.util.Locale;

public class LanguageActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    ListView lv_list_lg = null;
    CommonAdapter<LanguageModel> adapter = null;
    DocumentHelper helper = null;
    /**
     * Kept so onItemClick can re-run onCreate with the same bundle.
     */
    Bundle savedInstanceState;
    @Override
    protected void OnCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_language);
        helper = new DocumentHelper(this);
        this.savedInstanceState = savedInstanceState;
    }

    @Override
    protected void onResume() {
        super.onResume();
        setTitle(getString(R.string.lab_text_language));
    }

    @Override
    protected void Init() {
        lv_list_lg = findViewById(R.id.lv_list_lg);
        lv_list_lg.setOnItemClickListener(this);
    }

    @Override
    protected void Loding() {
        // Without a profile or a language list, no adapter is set and an error toast is shown
        // instead.
        List<LanguageModel> lgList = Constants.getModelProfile() != null ? Constants.getModelProfile().getLanguageModelList() : null;
        if(Constants.getModelProfile()!=null&&lgList!=null) {
            adapter = new CommonAdapter<LanguageModel>(this, R.layout.layout_lang_item, lgList) {
                @Override
                protected void convert(ViewHolder holder, LanguageModel t, int position) {
                    // Falls back to the system locale's language when the profile has none; the
                    // tick goes on the row whose key equals it ignoring case, e.g. a profile value
                    // "EN" ticks the row keyed "en".
                    String language = Constants.getModelProfile().language;
                    if (TextUtils.isEmpty(language)) {
                        language = getResources().getConfiguration().locale.getLanguage();
                    }
                    holder.setText(R.id.lab_lang, t.string);
                    // Rows are recycled, so the tick is hidden first and shown only on the
                    // matching row.
                    holder.getView(R.id.img_lang_is_check).setVisibility(View.INVISIBLE);
                    if (!TextUtils.isEmpty(language) &&
                            t.key.equalsIgnoreCase(language)) {
                        holder.getView(R.id.img_lang_is_check).setVisibility(View.VISIBLE);
                    }
                }
            };
            lv_list_lg.setAdapter(adapter);
        }else{
            Toast.makeText(this,getString(R.string.lab_text_error_ti),Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        LanguageModel model = adapter.getItem(position);
        // Tapping the language already in the profile does nothing; this comparison is
        // case-sensitive.
        if (model != null && !model.key.equals(Constants.getModelProfile().language)) {
            // Stored upper-cased, while the broadcast extra and the profile get the key as listed.
            helper.save("language", model.key.toUpperCase());
            adapter.notifyDataSetChanged();
            Intent intent = new Intent("com.draronex.xsettings.action.language_change");
            intent.putExtra("language",model.key);
            sendBroadcast(intent);
            Resources resources = context.getResources();
            Configuration configuration = resources.getConfiguration();
            DisplayMetrics dm = resources.getDisplayMetrics();
            // Known keys map to fixed Locale constants; any other key builds a Locale from its
            // upper-cased form.
            switch (model.key) {
                case "en":
                    configuration.locale = Locale.ENGLISH;
                    break;
                case "zh-CN":
                    configuration.locale = Locale.SIMPLIFIED_CHINESE;
                    break;
                case "zh-TW":
                    configuration.locale = Locale.TRADITIONAL_CHINESE;
                    break;
                case "fr":
                    configuration.locale = Locale.CANADA_FRENCH;
                    break;
                case "de":
                    configuration.locale = Locale.GERMANY;
                    break;
                case "it":
                    configuration.locale = Locale.ITALY;
                    break;
                case "ja":
                    configuration.locale = Locale.JAPANESE;
                    break;
                case "ko":
                    configuration.locale = Locale.KOREAN;
                    break;
                default:
                    configuration.locale = new Locale(model.key.toUpperCase());
                    break;
            }

            // Applies the chosen locale to this app's resources, so strings loaded afterwards use
            // it.
            resources.updateConfiguration(configuration, dm);
            Constants.getModelProfile().language=model.key;
            // Re-running onCreate reloads the layout and strings in the new locale, and the title
            // is set again afterwards.
            onCreate(savedInstanceState);
            setTitle(getString(R.string.lab_text_language));
        }
    }
}
