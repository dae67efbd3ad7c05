/*
 * Drives the main screen. The menu button opens a popup whose heating-system item navigates by
 * connection state, and every other item shows a wait toast. The toolbar's navigation icon must be
 * pressed twice to finish the activity. A version label gets a suffix in user UI mode. gobackCount
 * is shared by the toolbar listener, onViewCreated and onResume; the resets mean only presses
 * since the fragment last resumed count toward exit. Views are looked up on the hosting activity,
 * not on this fragment's own view, so they must exist in the activity layout by the time
 * onViewCreated runs.
 */
package cn.mo29.bttemp2022.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import cn.mo29.bttemp2022.MyBle;
import cn.mo29.bttemp2022.R;
import cn.mo29.bttemp2022.bt.Utils;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class MainFragment extends Fragment {
    private TextView  tv_ver;

    /**
     * Presses of the navigation icon since the last reset: at 0 a press only shows a toast, at 1
     * or more it finishes the activity.
     */
    private int       gobackCount=0;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_main, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // getActivity() requires the fragment to be attached; every id here is resolved in the
        // activity's layout.
        Button button = getActivity().findViewById(R.id.button_menu);

        tv_ver = getActivity().findViewById(R.id.tv_ver);

        //弹出式菜单
        button.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showpopupmenu(button);
                    }
                }
        );//=== end button.setOnClickListener ===========

        FloatingActionButton floatingButton = getActivity().findViewById(R.id.floatingButton);
        // The floating button belongs to the activity, so it stays hidden after leaving this
        // screen until other code shows it.
        floatingButton.setVisibility(View.INVISIBLE);

        // setNavigationOnClickListener replaces whatever listener the activity's toolbar had
        // before.
        Toolbar toolbar=getActivity().findViewById(R.id.toolbar);
        gobackCount=0;
        toolbar.setNavigationOnClickListener(
              new View.OnClickListener() {
                  @Override
                  public void onClick( View v )
                  {
                        // The counter is checked before it is incremented. On the first press the
                        // count is 0, so a toast shows and the count becomes 1; on the second
                        // press the count is 1, so the activity finishes.
                        if ( gobackCount >= 1 ) {
                            getActivity().finish();
                        } else {
                            Utils.showToast( getString( R.string.txt_press_again_exit ) );
                        }
                        gobackCount++;
                  }
              }
        );

        String  tmpstr="v1.2 b2023/04/26";
        // The "(C)" suffix is appended only when the UI version equals APP_UI_VER_USER.
        int UIVer =MyBle.getInstance().getAppUIVer();
        if ( UIVer == MyBle.APP_UI_VER_USER ){
            tmpstr += "(C)";
        }
        tv_ver.setText(tmpstr);

    }//=== end onViewCreated ======================================
    @Override
    public void onResume() {
        super.onResume();
        gobackCount=0;
    }

    //---------------------------------------------------
    // 功能: 显示弹出菜单
    //---------------------------------------------------
    private void showpopupmenu(View view) {
        PopupMenu popupmenu = new PopupMenu(getActivity(), view);
        popupmenu.getMenuInflater().inflate(
                R.menu.menu_main2,
                popupmenu.getMenu()
        );
        popupmenu.setOnMenuItemClickListener(
                new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        int menuItemId = item.getItemId();

                        // The id is stored in MyBle before branching, so every item is recorded,
                        // including the ones that only show a toast.
                        MyBle.getInstance().setMenuResId(menuItemId);
                        if (menuItemId == R.id.action_hating_system) {
                            // Connecting and connected both go straight to RtlSwitchFragment; only
                            // the disconnected state sends the user to the scan screen first.
                            if ( MyBle.getInstance().getConnectFlg() != IOnExAction.BT_STATUS_DIS_CONNECT) {
                                NavHostFragment .findNavController(MainFragment.this)
                                        .navigate(R.id.action_MainFragment_to_RtlSwitchFragment);
                            }
                            else {
                                NavHostFragment .findNavController(MainFragment.this)
                                              .navigate(R.id.action_MainFragment_to_ScanFragment);
                            }
                        }
                        else {
                            Utils.showToast(R.string.buiding_wait);
                        }

                        // Returning false tells PopupMenu that this listener did not consume the
                        // click, even after navigating.
                        return false;
                    }
                }
        );

        popupmenu.setOnDismissListener(
                new PopupMenu.OnDismissListener() {
                    @Override
                    public void onDismiss(PopupMenu popupMenu) {
                    }
                }
        );

        popupmenu.show();
    }//=== end showpopupmenu ==================================================
}//=== end class ===============================================================
