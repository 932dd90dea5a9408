/*
 * Hosts the app's preference screen and routes dialog results back into it. The activity creates
 * or recovers a SettingsFragment and forwards colour picker results to it, with dialog id 1 for
 * the plan colour and 2 for the flight colour. The fragment wires both colour preferences to the
 * picker. It also wires the account preference to a login dialog, and to an unregistration service
 * on logout. After a successful login it stores the token, starts the registration service and
 * asks for notification permission where needed.
 */
package melmelor.magnum.me.il2bosmap;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;

import melmelor.magnum.me.il2bosmap.bosservice.services.RegistrationIntentService;
import melmelor.magnum.me.il2bosmap.bosservice.services.UnregistrationIntentService;
import melmelor.magnum.me.il2bosmap.utils.NotificationPermissions;

import com.github.danielnilsson9.colorpickerview.dialog.ColorPickerDialogFragment;
import com.github.danielnilsson9.colorpickerview.preference.ColorPreference;

public class SettingsActivity extends AppCompatActivity
        implements ColorPickerDialogFragment.ColorPickerDialogListener {

  /**
   * Set in onCreate on both fresh start and recreation; onColorSelected relies on it.
   */
  private SettingsFragment settingsFragment;
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.settings_layout);
    setupToolbar();
    // The fragment is only added on a fresh start. After recreation, the fragment manager restores
    // its own instance, which is then taken from it, and a restored login dialog reports to it.
    if (savedInstanceState == null) {
      settingsFragment = new SettingsFragment();
      getSupportFragmentManager().beginTransaction()
              .replace(R.id.settings_container, settingsFragment)
              .commit();
    } else {
      settingsFragment = (SettingsFragment) getSupportFragmentManager().findFragmentById(R.id.settings_container);
      for (Fragment fragment : getSupportFragmentManager().getFragments()) {
        if (fragment instanceof LoginDialog) ((LoginDialog) fragment).setListener(settingsFragment);
      }
    }
  }

  private void setupToolbar() {
    Toolbar toolbar = findViewById(R.id.settings_toolbar);
    setSupportActionBar(toolbar);
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
    }
  }

  /**
   * The picker reports to the activity, which passes the dialog id through so the fragment can
   * pick the matching preference.
   */
  @Override
  public void onColorSelected(int dialogId, int color) {
    settingsFragment.updateColorPreference(dialogId, color);

  }

  @Override
  public void onDialogDismissed(int dialogId) {
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      onBackPressed();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  public static class SettingsFragment extends PreferenceFragmentCompat
          implements LoginDialog.LoginListener {
    private ActivityResultLauncher<String> permissionLauncher;

    /**
     * The launcher is registered in the constructor because registerForActivityResult must be
     * called before the fragment is created. Every later permission request reuses it.
     */
    public SettingsFragment () {
      permissionLauncher = registerForActivityResult(
              new ActivityResultContracts.RequestPermission(),
              result -> onNotificationPermissionResult(result)
      );
    }

    /**
     * Maps dialog id 1 to color_plan and 2 to color_flight; any other id is ignored.
     */
    public void updateColorPreference(int dialogId, int selectedColor) {
      ColorPreference preference = null;
      if (dialogId == 1) {
        preference = findPreference("color_plan");
      } else if (dialogId == 2) {
        preference = findPreference("color_flight");
      } else {
        return;
      }
      preference.saveValue(selectedColor);
    }

    @Override
    public void onLoginFailed() {
    }

    /**
     * Saves the credentials first, then starts the registration service and checks notification
     * permission.
     */
    @Override
    public void onLoginSuccess(String username, String token) {
      ((AccountPreference) findPreference("account")).saveToken(username, token);
      System.out.println("Verifying FCM token info...");
      Intent intent = new Intent(getActivity(), RegistrationIntentService.class);
      requireActivity().startService(intent);
      NotificationPermissions.PermissionStatus permissionStatus =
              NotificationPermissions.checkNotificationPermission(requireActivity());
      // MUST_SHOW_RATIONALE shows the explanation dialog first, NOT_GRANTED asks straight away,
      // and any other status does nothing.
      switch (permissionStatus) {
        case MUST_SHOW_RATIONALE:
          checkNotificationPermission();
          break;
        case NOT_GRANTED:
          permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
          break;
        default:
          break;
      }
    }

    /**
     * When the request is denied and, on API 33 and up, the system says a rationale should be
     * shown, the explanation dialog appears and its confirm action asks again. A denial without
     * rationale ends there.
     */
    private void onNotificationPermissionResult(Boolean result) {
      if (!result) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&  shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
          checkNotificationPermission();
        }
      }
    }

    /**
     * Both colour dialogs use the tag color_dialog. Only the id, 1 or 2, tells them apart when the
     * result comes back to the activity.
     */
    private void openPlanColorDialog(String key, int initialValue) {
      ColorPickerDialogFragment.newInstance(1,
              getString(R.string.color_dialog_title_plan),
              null, initialValue, false).show(getParentFragmentManager(), "color_dialog");
    }

    private void openFlightColorDialog(String key, int initialValue) {
      ColorPickerDialogFragment.newInstance(2,
              getString(R.string.color_dialog_title_flight),
              null, initialValue, false).show(getParentFragmentManager(), "color_dialog");
    }

    private void requestNotificationPermission() {
      permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
    }

    private void checkNotificationPermission() {
      // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions skip the
      // dialog.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
        return;
      }
      NotificationPermissions.showPermissionDialog(requireContext(),
              () -> requestNotificationPermission());
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
      addPreferencesFromResource(R.xml.preferences);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
      super.onViewCreated(view, savedInstanceState);
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
        // Notification preferences are hidden below API 26
        PreferenceCategory category =
                (PreferenceCategory)findPreference("prefs_general");
        category.removePreference(findPreference("notifications"));
      }

      ColorPreference plan = findPreference("color_plan");
      plan.setOnShowDialogListener((key, initialValue) -> openPlanColorDialog(key, initialValue));

      ColorPreference flight = findPreference("color_flight");
      flight.setOnShowDialogListener((key, initialValue) -> openFlightColorDialog(key, initialValue));

      AccountPreference account = findPreference("account");
      // Login opens a LoginDialog that reports back to this fragment. After recreation, the
      // activity re-attaches that listener.
      account.setListener(new AccountPreference.AccountListener() {
        @Override
        public Activity getActivity() {
          return SettingsFragment.this.getActivity();
        }

        @Override
        public void onLogin() {
          LoginDialog dialog = new LoginDialog();
          dialog.setListener(SettingsFragment.this);
          dialog.show(getParentFragmentManager(), null);
        }

        @Override
        public void onLogout() {
          Intent intent = new Intent(getActivity(), UnregistrationIntentService.class);
          getActivity().startService(intent);
        }
      });
      // Shows the stored account, or null when none is saved, as the preference's starting state.
      account.updateAccount(account.getSharedPreferences().getString("account", null));
    }
  }
}
