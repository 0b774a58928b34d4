/*
 * Image view that shows a CustomButton. show stores the button, makes the view visible, forces
 * FIT_XY scaling on its image hierarchy and loads button_url through the app's image provider.
 * getBundle returns the last button passed to show, or null before the first call.
 */
package qsbk.app.live.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.view.SimpleDraweeView;

import qsbk.app.core.model.CustomButton;
import qsbk.app.core.utils.AppServices;

public class CustomButtonView extends SimpleDraweeView {

    private CustomButton mCustomButton;

    public CustomButtonView(Context context, GenericDraweeHierarchy hierarchy) {
        super(context, hierarchy);
    }

    public CustomButtonView(Context context) {
        super(context);
    }

    public CustomButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomButtonView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CustomButtonView(Context context, AttributeSet attrs, int defStyle, int defStyleExtra) {
        super(context, attrs, defStyle, defStyleExtra);
    }

    /**
     * 设置按钮资源
     */
    public void show(CustomButton bundleMessage) {
        mCustomButton = bundleMessage;
        this.setVisibility(VISIBLE);
        GenericDraweeHierarchy hierarchy = getHierarchy();
        // Without a hierarchy, a new one is built with FIT_XY scaling. Otherwise the existing
        // hierarchy is switched to FIT_XY, and either one is then set on the view.
        if (hierarchy == null) {
            GenericDraweeHierarchyBuilder builder = new GenericDraweeHierarchyBuilder(getContext().getResources());
            hierarchy = builder.setActualImageScaleType(ScalingUtils.ScaleType.FIT_XY).build();
        } else {
            hierarchy.setActualImageScaleType(ScalingUtils.ScaleType.FIT_XY);
        }

        setHierarchy(hierarchy);
        // bundleMessage is dereferenced here, so it must not be null. It is stored earlier, so
        // getBundle already returns it while the image loads.
        AppServices.getInstance().getImageProvider().loadGift(this, bundleMessage.button_url, false);
    }

    public CustomButton getBundle() {
        return mCustomButton;
    }
}
