/*
 * A RelativeLayout that, while it is being measured, checks whether its two dialog buttons still
 * fit side by side in the width the parent offers, and if they do not, rewrites the second
 * button's layout rules so it sits below the first, aligned to the right or end edge. The width is
 * read only when the mode is AT_MOST or EXACTLY. With UNSPECIFIED it measures like a plain
 * RelativeLayout. The rules are changed in place on the button's LayoutParams, so once stacked,
 * later passes skip the check because the second button is no longer LEFT_OF the first.
 */
package eu.ixtetro.LexMed;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ProdDlgBtnsRL extends RelativeLayout
{

    public ProdDlgBtnsRL(Context context)
    {
        super(context);
    }

    public ProdDlgBtnsRL(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public ProdDlgBtnsRL(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // -1 means "mode not given". MeasureSpec sizes are never negative, so "> -1" below means
        // that mode was matched.
        int layoutWidthAtMost = -1;
        int layoutWidthExactly = -1;

        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.AT_MOST)
            layoutWidthAtMost = MeasureSpec.getSize(widthMeasureSpec);
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY)
            layoutWidthExactly = MeasureSpec.getSize(widthMeasureSpec);
        if (layoutWidthAtMost > -1 || layoutWidthExactly > -1)
        {
            boolean goOn = false;
            // Finds the button container by id, then the second button inside it, and reads its
            // RelativeLayout rules. getRules()[LEFT_OF] holds the id of the anchor view, or 0 if
            // that rule is not set.
            RelativeLayout.LayoutParams secondButtonParams = (RelativeLayout.LayoutParams) findViewById(R.id.prodDlgButtonsLayout).findViewById(R.id.prodDlgBtn2).getLayoutParams();
            // Only proceed while the second button is still placed to the left of the first, which
            // is the side-by-side arrangement.
            if (secondButtonParams != null)
                if (secondButtonParams.getRules()[RelativeLayout.LEFT_OF] == R.id.prodDlgBtn1)
                    goOn = true;
            if (goOn)
            {
                // Buttons side by side: if they don't fit in the width, move the second one below the first
                measureChildren(0, 0);
                // After measureChildren(0, 0) each child has been measured with size 0 and mode
                // UNSPECIFIED, so these are the buttons' natural widths. For example, 180 + 200 =
                // 380 against an AT_MOST width of 360 makes the second button stack below.
                int button1WidthUnspec = findViewById(R.id.prodDlgBtn1).getMeasuredWidth();
                int button2WidthUnspec = findViewById(R.id.prodDlgBtn2).getMeasuredWidth();
                if (layoutWidthAtMost > -1)
                {
                    if (button1WidthUnspec + button2WidthUnspec > layoutWidthAtMost)
                    {
                        ((RelativeLayout.LayoutParams)findViewById(R.id.prodDlgBtn2).getLayoutParams()).getRules()[RelativeLayout.LEFT_OF] = 0;
                        ((RelativeLayout.LayoutParams)findViewById(R.id.prodDlgBtn2).getLayoutParams()).getRules()[RelativeLayout.BELOW] = R.id.prodDlgBtn1;
                        ((RelativeLayout.LayoutParams)findViewById(R.id.prodDlgBtn2).getLayoutParams()).getRules()[RelativeLayout.ALIGN_PARENT_RIGHT] = 1;
                        // ALIGN_PARENT_END exists only from API 17. Older devices get just
                        // ALIGN_PARENT_RIGHT.
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1)
                            ((RelativeLayout.LayoutParams)findViewById(R.id.prodDlgBtn2).getLayoutParams()).getRules()[RelativeLayout.ALIGN_PARENT_END] = 1;
                    }
                }
                else
                {
                    // AT_MOST and EXACTLY cannot both be set, so this is the fixed-width case,
                    // using the same test and the same rule changes.
                    if (layoutWidthExactly > -1)
                    {
                        if (button1WidthUnspec + button2WidthUnspec > layoutWidthExactly)
                        {
                            ((RelativeLayout.LayoutParams)findViewById(R.id.prodDlgBtn2).getLayoutParams()).getRules()[RelativeLayout.LEFT_OF] = 0;
                            ((RelativeLayout.LayoutParams)findViewById(R.id.prodDlgBtn2).getLayoutParams()).getRules()[RelativeLayout.BELOW] = R.id.prodDlgBtn1;
                            ((RelativeLayout.LayoutParams)findViewById(R.id.prodDlgBtn2).getLayoutParams()).getRules()[RelativeLayout.ALIGN_PARENT_RIGHT] = 1;
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1)
                                ((RelativeLayout.LayoutParams)findViewById(R.id.prodDlgBtn2).getLayoutParams()).getRules()[RelativeLayout.ALIGN_PARENT_END] = 1;
                        }
                    }
                }
            }
        }

        // Runs after the rules may have changed, so a switch to the stacked layout takes effect in
        // this same measure pass.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
