/*
 * Compound view for one sensor. It inflates my_sensor_view, shows a title and two images for the
 * heating and touch states, and carries the sensor id, a double t and an int tc as plain data for
 * callers. The title, colour, images and activated states start from the MySensorView XML
 * attributes, each applied only when present. setHeatActivated and setTouchActivated update the
 * image and the flag together. setHeatFlg and setTouchFlg change only the flags, so after them the
 * images can differ from what isHeatFlg and isTouchFlg report.
 */
package cn.mo29.bttemp2022.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.mo29.bttemp2022.R;

public class MySensorView  extends FrameLayout {


    private Context mContext;
    private View    mView;

    private String     sensorId;
    private double     t;
    private int        tc;
    private boolean    isTouchFlg;
    private boolean    isHeatFlg;

    private ImageView       mHeatImage;
    private ImageView       mTouchImage;
    private TextView        mItemText;

    private IItemClickCallBack iItemClickCallBack;

    public MySensorView(@NonNull Context context) {
        super(context);
        init(context, null, 0);
    }

    //layout文件中使用（必需使用2个参数构造函数，否则会报错）
    public MySensorView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }
    public MySensorView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }
    private void init(Context context, AttributeSet attrs, int defStyleAttr ){
        mContext = context;
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mView = inflater.inflate(R.layout.my_sensor_view, this, true);

        mHeatImage  = findViewById(R.id.item_heat_image);
        mTouchImage = findViewById(R.id.item_touch_image);
        mItemText   = findViewById(R.id.item_text);

        // Every read below is guarded by hasValue, so any attribute not set leaves what
        // my_sensor_view defines, and the fallback arguments such as Color.BLACK or image3 do not
        // take effect for unset attributes.
        TypedArray typedArray = mContext.obtainStyledAttributes(attrs, R.styleable.MySensorView);

        if (typedArray.hasValue(R.styleable.MySensorView_titleTxt)) {
            mItemText.setText(typedArray.getString(R.styleable.MySensorView_titleTxt));
        }

        if (typedArray.hasValue(R.styleable.MySensorView_titleTxtColor)) {
            mItemText.setTextColor(typedArray.getColor(R.styleable.MySensorView_titleTxtColor,Color.BLACK));
        }
        if (typedArray.hasValue(R.styleable.MySensorView_heatImg)) {
            mHeatImage.setImageDrawable(getResources().getDrawable(typedArray.getResourceId(R.styleable.MySensorView_heatImg,R.drawable.image3)));
        }
        if (typedArray.hasValue(R.styleable.MySensorView_heatImgActivated)) {
            // heatImgActivated changes only the image's activated state; isHeatFlg stays false
            // until setHeatActivated or setHeatFlg is called. touchImgActivated works the same
            // way.
            mHeatImage.setActivated(typedArray.getBoolean(R.styleable.MySensorView_heatImgActivated,false));
        }

        if (typedArray.hasValue(R.styleable.MySensorView_touchImg)) {
            mTouchImage.setImageDrawable(getResources().getDrawable(typedArray.getResourceId(R.styleable.MySensorView_touchImg,R.drawable.image3)));
        }
        if (typedArray.hasValue(R.styleable.MySensorView_touchImgActivated)) {
            mTouchImage.setActivated(typedArray.getBoolean(R.styleable.MySensorView_touchImgActivated,false));
        }
        // recycle hands the TypedArray back for reuse, so it must come after the last read from
        // it.
        typedArray.recycle();

    }
//////////////////
    public void setTitleTxtColor(int titleTxtColor){
        mItemText.setTextColor(titleTxtColor);
    }
    /**
     * Replacing the image keeps the view's activated state, so a state-list drawable given here
     * picks up the current heat state.
     */
    public void setHeatImgSrc(int heatImgSrc){
        mHeatImage.setImageResource(heatImgSrc);
    }
    public void setTouchImgSrc(int touchImgSrc){
        mTouchImage.setImageResource(touchImgSrc);
    }
    /**
     * This is the runtime counterpart of heatImgActivated. It also sets isHeatFlg, so the shown
     * image and the flag stay in step; setTouchActivated does the same for isTouchFlg.
     */
    public void setHeatActivated(boolean heatActivated){
        mHeatImage.setActivated(heatActivated);
        isHeatFlg = heatActivated;
    }
    public void setTouchActivated(boolean touchActivated){
        mTouchImage.setActivated(touchActivated);
        isTouchFlg = touchActivated;
    }

    public void setTitleTxt(String titleTxt){
        mItemText.setText(titleTxt);
    }
//////////////////////

    public IItemClickCallBack getiItemClickCallBack() { return iItemClickCallBack; }

    public void setiItemClickCallBack(IItemClickCallBack iItemClickCallBack) { this.iItemClickCallBack = iItemClickCallBack; }

////////////////////////////////
    public String getSensorId() { return sensorId; }

    public void setSensorId(String sensorId) { this.sensorId = sensorId; }

    /**
     * t and tc are only stored; changing them does not update anything shown.
     */
    public double getT() { return t; }

    public void setT(double t) { this.t = t; }

    public int getTc() { return tc; }

    public void setTc(int tc) { this.tc = tc; }

    public boolean isTouchFlg() { return isTouchFlg; }

    /**
     * Changes only the flag; the touch image keeps its activated state, unlike setTouchActivated.
     */
    public void setTouchFlg(boolean touchFlg) { isTouchFlg = touchFlg; }

    public boolean isHeatFlg() { return isHeatFlg; }

    /**
     * Changes only the flag; the heat image keeps its activated state, unlike setHeatActivated.
     */
    public void setHeatFlg(boolean heatFlg) { isHeatFlg = heatFlg; }

}
