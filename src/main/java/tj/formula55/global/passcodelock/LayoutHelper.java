package tj.formula55.global.passcodelock;

import android.content.Context;
import android.content.res.Configuration;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * Sizes in dp for views built in code, and the shake that tells of a wrong entry.
 */
public class LayoutHelper {
    private static float density = 1;

    public static void checkDisplaySize(Context context, Configuration newConfiguration) {
        density = context.getResources().getDisplayMetrics().density;
    }

    public static int dp(float value) {
        return value == 0 ? 0 : (int) Math.ceil(density * value);
    }

    // MATCH_PARENT and WRAP_CONTENT (negative) stay as they are, other sizes are in dp
    private static int getSize(int size) {
        return size < 0 ? size : dp(size);
    }

    public static RelativeLayout.LayoutParams createRelative(int width, int height) {
        return new RelativeLayout.LayoutParams(getSize(width), getSize(height));
    }

    public static RelativeLayout.LayoutParams createRelative(int width, int height, int leftMargin, int topMargin,
                                                             int rightMargin, int bottomMargin, int alignParent,
                                                             int alignRelative, int anchorRelative) {
        RelativeLayout.LayoutParams layoutParams = createRelative(width, height);
        layoutParams.setMargins(dp(leftMargin), dp(topMargin), dp(rightMargin), dp(bottomMargin));
        if (alignParent >= 0) {
            layoutParams.addRule(alignParent);
        }
        if (alignRelative >= 0 && anchorRelative >= 0) {
            layoutParams.addRule(alignRelative, anchorRelative);
        }
        return layoutParams;
    }

    // Moves the view x dp to one side and the other, six times in all, and back to its place
    public static void shakeView(final View view, final float x, final int num) {
        if (num == 6) {
            view.setTranslationX(0);
            return;
        }
        view.animate().translationX(dp(x)).setDuration(50)
                .withEndAction(() -> shakeView(view, num == 5 ? 0 : -x, num + 1));
    }
}
