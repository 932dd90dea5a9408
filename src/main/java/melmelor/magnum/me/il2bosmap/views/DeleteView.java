/*
 * An image view used as a drop target that reacts to a finger passing over it. show makes it
 * visible at half opacity. updatePressed is fed each touch position and grows it to full opacity
 * on entering, then shrinks it back on leaving. The pressed flag makes each animation start only
 * when the edge is crossed, not on every move, and hide clears that flag along with the animation.
 */
package melmelor.magnum.me.il2bosmap.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import melmelor.magnum.me.il2bosmap.R;

public class DeleteView extends ImageView {

    private Animation showAnimation;
    private Animation hideAnimation;

    private boolean pressed;

    public DeleteView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAnimations();
    }

    private void initAnimations() {
        showAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.grow);
        // Fill-after keeps the view in the animation's end state once it finishes, so it stays
        // grown for as long as the finger is inside.
        showAnimation.setFillAfter(true);

        hideAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.shrink);
        hideAnimation.setFillAfter(true);

        pressed = false;
    }

    public void hide() {
        setVisibility(INVISIBLE);
        // Dropping the filled animation and the pressed state resets the scale, so the next show
        // starts at normal size and grows again when entered.
        clearAnimation();
        pressed = false;
    }

    /**
     * getX and getY include translation and are in the parent's coordinates, so callers must pass
     * positions in that same space; a point exactly on an edge counts as outside.
     */
    public boolean contains(float x, float y) {
        float myX = getX();
        float myY = getY();

        return y > myY && y < myY + getHeight() &&
                x > myX && x < myX + getWidth();
    }

    public void updatePressed(float x, float y) {
        if(!pressed) {
            if(contains(x, y)) {
                setAlpha(1.0f);
                startAnimation(showAnimation);
                pressed = true;
            }
        } else {
            if(!contains(x, y)) {
                setAlpha(0.5f);
                startAnimation(hideAnimation);
                pressed = false;
            }
        }
    }

    public void show() {
        setVisibility(VISIBLE);
        setAlpha(0.5f);
    }
}
