/*
 * Builds menu rows in code. Each row is a clickable RelativeLayout holding a pressed-state
 * background, an optional divider, an icon on the left, an arrow on the right, and a title with an
 * optional description between them. getLayoutParamsForMenuElement supplies full-width,
 * fixed-height params for adding a row to a LinearLayout parent. Every size constant is passed
 * through ViewUtils.getPixelsInt before use.
 */
package com.quadelin.student.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quadelin.student.R;

public class UIHelpers {
    // set the size for the elements in the menu
    private static final int MENU_ITEM_HEIGHT = 80;
    /**
     * Applied as the icon's left margin and the arrow's right margin.
     */
    private static final int MENU_ITEM_SIDE_MARGIN = 12;
    private static final int MENU_ITEM_IMAGE_SIZE = 40;

    public static LinearLayout.LayoutParams getLayoutParamsForMenuElement(Context context) {
        int height = ViewUtils.getPixelsInt(context, MENU_ITEM_HEIGHT);
        return new LinearLayout.LayoutParams(ViewGroup
                                                     .LayoutParams.MATCH_PARENT, height);
    }

    public static ViewGroup makeMenuElement(Context context,
                                            int titleRes,
                                            int descriptionRes,
                                            int imageRes,
                                            int textColor,
                                            int backgroundColor,
                                            boolean addLineDelimiter) {
        // create UI members
        final RelativeLayout layoutContainer = new RelativeLayout(context);
        layoutContainer.setBackgroundColor(backgroundColor);
        // Being clickable lets the container take touches and enter the pressed state even with no
        // click listener; the background image mirrors that state.
        layoutContainer.setClickable(true);
        final ImageView itemImage = new ImageView(context);
        final ImageView arrowImage = new ImageView(context);
        final LinearLayout layoutTitle = new LinearLayout(context);
        final TextView itemTitle = new TextView(context);
        TextView itemDescription = null;
        // A descriptionRes of 0 means no description view is created; 0 is never a valid resource
        // id.
        if (descriptionRes != 0) {
            itemDescription = new TextView(context);
        }

        // main nested views get IDs - so we can position them in respect to each other
        itemImage.setId(1);
        itemImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        itemImage.setImageResource(imageRes);
        // Ids only need to be unique within this container; the RIGHT_OF and LEFT_OF rules below
        // refer to ids 1 and 2.
        arrowImage.setId(2);
        arrowImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        arrowImage.setImageResource(R.drawable.menu_arrow);
        itemTitle.setId(3);

        itemTitle.setText(titleRes);
        itemTitle.setEllipsize(TextUtils.TruncateAt.END);
        // The title stays on one line at 18sp and ends in an ellipsis when it doesn't fit between
        // the icon and the arrow.
        itemTitle.setSingleLine();
        itemTitle.setTextColor(textColor);
        itemTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

        if (itemDescription != null) {
            itemDescription.setText(descriptionRes);
            itemDescription.setEllipsize(TextUtils.TruncateAt.END);
            itemDescription.setTextColor(textColor);
            // The description shares the title's color at 11sp and sits below it in the vertical
            // layoutTitle.
            itemDescription.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        }

        // put title and description into layoutTitle, because we have small title and description below it
        layoutTitle.setOrientation(LinearLayout.VERTICAL);
        layoutTitle.addView(itemTitle, new LinearLayout.LayoutParams(ViewGroup.LayoutParams
                                                                             .MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        if (itemDescription != null) {
            layoutTitle.addView(itemDescription, new LinearLayout.LayoutParams(ViewGroup
                                                                                       .LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        // we set background here so Image and Arrow can be also pressed
        final ImageView backgroundImage = new ImageView(context);
        backgroundImage.setBackgroundResource(R.drawable.dojo_selectable_button);
        backgroundImage.setDuplicateParentStateEnabled(true); // follows the container's pressed state
        // Added first, so it is drawn beneath every later child; MATCH_PARENT in both directions
        // covers the whole row.
        layoutContainer.addView(backgroundImage, new RelativeLayout.LayoutParams(ViewGroup
                                                                                         .LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // add the line
        if (addLineDelimiter) {
            View lineDelimiter = new View(context);
            // The divider has no position rules, so RelativeLayout places it at the top. Its
            // height is 1 raw pixel, with an inset of 8 on each side via getPixelsInt.
            lineDelimiter.setBackgroundColor(0xffd0cfd0);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup
                                                                                         .LayoutParams.MATCH_PARENT, 1);
            params.leftMargin = ViewUtils.getPixelsInt(context, 8.f);
            params.rightMargin = ViewUtils.getPixelsInt(context, 8.f);
            layoutContainer.addView(lineDelimiter, params);
        }

        // set params
        final int imageSize = ViewUtils.getPixelsInt(context, MENU_ITEM_IMAGE_SIZE);
        // A fixed square icon, centred vertically and pinned to the left edge.
        RelativeLayout.LayoutParams layoutParamsImage = new RelativeLayout.LayoutParams(imageSize, imageSize);
        layoutParamsImage.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        layoutParamsImage.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        layoutParamsImage.leftMargin = ViewUtils.getPixelsInt(context, MENU_ITEM_SIDE_MARGIN);
        layoutContainer.addView(itemImage, layoutParamsImage);

        RelativeLayout.LayoutParams layoutParamsArrow = new RelativeLayout.LayoutParams(ViewGroup
                                                                                                .LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParamsArrow.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        layoutParamsArrow.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        layoutParamsArrow.rightMargin = ViewUtils.getPixelsInt(context, MENU_ITEM_SIDE_MARGIN);
        layoutContainer.addView(arrowImage, layoutParamsArrow);

        RelativeLayout.LayoutParams layoutParamsTitle = new RelativeLayout.LayoutParams(ViewGroup
                                                                                                .LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // With MATCH_PARENT width, RIGHT_OF the icon and LEFT_OF the arrow bound the title block
        // to the space between those two siblings.
        layoutParamsTitle.addRule(RelativeLayout.RIGHT_OF, itemImage.getId());
        layoutParamsTitle.addRule(RelativeLayout.LEFT_OF, arrowImage.getId());
        layoutParamsTitle.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        // A gap of 6 on each side keeps the text off the icon and the arrow.
        layoutParamsTitle.leftMargin = ViewUtils.getPixelsInt(context, 6);
        layoutParamsTitle.rightMargin = ViewUtils.getPixelsInt(context, 6);
        layoutContainer.addView(layoutTitle, layoutParamsTitle);

        // No click listener is attached here; the row is clickable but does nothing until one is
        // set on the returned view.
        return layoutContainer;
    }
}
