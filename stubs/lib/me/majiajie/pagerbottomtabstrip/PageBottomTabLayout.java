package me.majiajie.pagerbottomtabstrip;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for PagerBottomTabStrip's bottom tab bar: a row of tabs (icon over text), built with
 * material(); the tab picked shows its checked icon and colour.
 */
public class PageBottomTabLayout extends LinearLayout {

    public PageBottomTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public MaterialBuilder material() {
        return new MaterialBuilder();
    }

    /** Collects the tabs; build() puts them in the bar. */
    public class MaterialBuilder {

        private final List<Tab> tabs = new ArrayList<Tab>();

        private MaterialBuilder() {
        }

        public MaterialBuilder addItem(int drawable, int checkedDrawable, String title, int checkedColor) {
            tabs.add(new Tab(drawable, checkedDrawable, title, checkedColor));
            return this;
        }

        public NavigationController build() {
            removeAllViews();
            NavigationController controller = new NavigationController(tabs);
            for (int i = 0; i < tabs.size(); i++) {
                Tab tab = tabs.get(i);
                tab.view = createTabView(tab.title);
                final int index = i;
                final NavigationController c = controller;
                tab.view.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        c.setSelect(index);
                    }
                });
                addView(tab.view, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
            }
            controller.showSelected(0);
            return controller;
        }
    }

    private LinearLayout createTabView(String title) {
        LinearLayout item = new LinearLayout(getContext());
        item.setOrientation(VERTICAL);
        item.setGravity(Gravity.CENTER);
        ImageView icon = new ImageView(getContext());
        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics());
        item.addView(icon, new LayoutParams(size, size));
        TextView text = new TextView(getContext());
        text.setText(title);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        text.setGravity(Gravity.CENTER);
        item.addView(text, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        return item;
    }

    /** One tab and its view (icon at child 0, text at child 1). */
    static class Tab {
        final int drawable;
        final int checkedDrawable;
        final String title;
        final int checkedColor;
        LinearLayout view;

        Tab(int drawable, int checkedDrawable, String title, int checkedColor) {
            this.drawable = drawable;
            this.checkedDrawable = checkedDrawable;
            this.title = title;
            this.checkedColor = checkedColor;
        }

        void setChecked(boolean checked) {
            ((ImageView) view.getChildAt(0)).setImageResource(checked ? checkedDrawable : drawable);
            ((TextView) view.getChildAt(1)).setTextColor(checked ? checkedColor : Color.GRAY);
            view.setSelected(checked);
        }
    }
}
