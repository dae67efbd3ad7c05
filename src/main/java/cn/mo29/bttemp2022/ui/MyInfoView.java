/*
 * Compound view that inflates my_info_view into itself and writes text into its five sensor
 * TextViews through setters, with a visibility toggle for the compensation line. Each of the three
 * constructors funnels into init, so the child views are bound whether the view is built in code
 * or from XML. The IItemClickCallBack is only stored and returned; nothing in this class invokes
 * it.
 */
package cn.mo29.bttemp2022.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.mo29.bttemp2022.R;

public class MyInfoView  extends FrameLayout {

    private Context mContext;
    private View    mView;
    private TextView tv_sensor_id;
    private TextView tv_sensor_temp;
    private TextView tv_sensor_heatting;
    private TextView tv_sensor_touch;
    private TextView tv_sensor_compensation;

    private IItemClickCallBack iItemClickCallBack;

    public MyInfoView(@NonNull Context context) {
        super(context);
        init(context, null, 0);
    }

    //layout文件中使用（必需使用2个参数构造函数，否则会报错）
    public MyInfoView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }
    public MyInfoView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }
    private void init(Context context, AttributeSet attrs, int defStyleAttr ){
        mContext = context;
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is true, so the layout's views become children of this FrameLayout and the
        // findViewById calls below search them.
        mView = inflater.inflate(R.layout.my_info_view, this, true);

        tv_sensor_id = findViewById(R.id.tv_sensor_id);
        tv_sensor_temp = findViewById(R.id.tv_sensor_temp);
        tv_sensor_heatting = findViewById(R.id.tv_sensor_heatting);
        tv_sensor_touch = findViewById(R.id.tv_sensor_touch);
        tv_sensor_compensation = findViewById(R.id.tv_sensor_compensation);
    }

    /**
     * The setters rely on init having bound the TextViews; every constructor calls init, so they
     * are non-null after construction.
     */
    public void setTxtId(String txt) { tv_sensor_id.setText(txt); }

    public void setTxtTemp(String txt) { tv_sensor_temp.setText(txt); }

    public void setTxtHeat(String txt) { tv_sensor_heatting.setText(txt); }

    public void setTxtTouch(String txt) { tv_sensor_touch.setText(txt); }
//////////////////////

    public IItemClickCallBack getiItemClickCallBack() { return iItemClickCallBack; }

    public void setiItemClickCallBack(IItemClickCallBack iItemClickCallBack) { this.iItemClickCallBack = iItemClickCallBack; }

    ////////////////////////////////
    public void setTxtCompensation(String txt) { tv_sensor_compensation.setText(txt); }

    /**
     * GONE rather than INVISIBLE, so the hidden compensation line takes up no space in the layout.
     */
    public void setTxtCompensationVisible(boolean visibleFlg) {
        if ( visibleFlg == true ){
            tv_sensor_compensation.setVisibility(VISIBLE);
        }
        else{
            tv_sensor_compensation.setVisibility(GONE);
        }
    }
}
