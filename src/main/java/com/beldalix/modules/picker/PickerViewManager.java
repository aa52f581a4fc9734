/*
 * Exposes a native wheel picker to React Native as the PickerViewManager component.
 * createViewInstance builds a string WheelView with default styling and wires its selection
 * listener to emit an onPickerSelected event carrying value and index. The ReactProp setters then
 * override styling and data from JS props. The selectedIndex map ties the data and selectedIndex
 * props together so a chosen position survives a data change, and the scrollToIndex command lets
 * JS move the wheel imperatively.
 */
package com.beldalix.modules.picker;

import android.graphics.Color;
import android.util.Log;

import com.facebook.infer.annotation.Assertions;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.PixelUtil;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.react.uimanager.events.RCTEventEmitter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class PickerViewManager extends SimpleViewManager<WheelView> {

    private static final String REACT_CLASS = "PickerViewManager";
    /**
     * Numeric id that getCommandsMap hands to JS for scrollToIndex; receiveCommand switches on it.
     */
    private static final int COMMAND_SCROLL_TO_INDEX = 1;
    @Nonnull
    @Override
    public String getName() {
        return REACT_CLASS;
    }
    /**
     * The last selectedIndex set on each picker, reapplied when that picker's data changes.
     */
    private final Map<WheelView, Integer> selectedIndex = new WeakHashMap<>();

    /**
     * Registers onPickerSelected as a direct event, so the JS prop of the same name receives the
     * events sent by the selection listener in createViewInstance.
     */
    @Nullable
    @Override
    public Map<String, Object> getExportedCustomDirectEventTypeConstants() {
        //JS层监听onPickerSelected事件时的Key
        return MapBuilder.<String, Object>builder().put("onPickerSelected", MapBuilder.of("registrationName", "onPickerSelected")).build();
    }

    @Nullable
    @Override
    public Map<String, Integer> getCommandsMap() {
        return MapBuilder.of("scrollToIndex", COMMAND_SCROLL_TO_INDEX);
    }

    @Override
    public void receiveCommand(@Nonnull WheelView view, int commandId, @Nullable ReadableArray args) {
        Assertions.assertNotNull(view);
        // args must be present because scrollToIndex reads its target index from args[0].
        Assertions.assertNotNull(args);

        switch (commandId) {
            case COMMAND_SCROLL_TO_INDEX: {
                // For example, dispatching scrollToIndex with [2] moves the wheel to the third
                // item; the index is passed on without being compared to the data size here.
                view.setSelectedItemPosition(args.getInt(0),true);
                return;
            }

            default:
            // Any other id, such as one for a command not listed in getCommandsMap, throws instead
            // of being ignored.
            throw new IllegalArgumentException(String.format(
            "Unsupported command %d received by %s.",
            commandId,
            getClass().getSimpleName()));
        }
    }

    @Nonnull
    @Override
    protected WheelView createViewInstance(@Nonnull ThemedReactContext reactContext) {
        WheelView<String> wheelView = new WheelView<String>(reactContext);
        // Defaults applied before any prop arrives; they mirror the declared defaults of textSize,
        // dividerHeight, visibleItems, isShowDivider and isCurved.
        wheelView.setTextSize(PixelUtil.toPixelFromSP(15.0f));
        wheelView.setAutoFitTextSize(true);
        wheelView.setNormalItemTextColor(Color.parseColor("#808080"));
        wheelView.setSelectedItemTextColor(Color.parseColor("#272727"));
        wheelView.setShowDivider(true);
        wheelView.setDividerColor(Color.parseColor("#B2B2B2"));
        wheelView.setDividerHeight(1.0f);
        wheelView.setDividerType(0);
        wheelView.setLineSpacing(PixelUtil.toPixelFromDIP(20f));
        wheelView.setVisibleItems(5);
        wheelView.setCurved(true);

        wheelView.setOnItemSelectedListener(new WheelView.OnItemSelectedListener<String>() {
            @Override
            public void onItemSelected(WheelView<String> wheelView, String data, int position) {
                Log.i(REACT_CLASS, "onItemSelected: data=" + data + ",position=" + position);
                WritableMap event = Arguments.createMap();
                event.putString("value", data);
                event.putInt("index", position);
                // Targets the React view whose tag is the wheel's id, with value as the item text
                // and index as its position in the data list.
                reactContext.getJSModule(RCTEventEmitter.class).receiveEvent(wheelView.getId(), "onPickerSelected", event);
            }
        });

        return wheelView;
    }

    @ReactProp(name = "data")
    public void setData(WheelView<String> view, ReadableArray data) {
        // Builds a new list on every data change; each element is read with getString, so the JS
        // array must hold strings.
        List<String> list = new ArrayList<String>();

        for (int i = 0; i < data.size(); i++) {
            list.add(data.getString(i));
        }

        view.setData(list);
        // Reapplies the last selectedIndex prop for this view, or 0 if none was set: with
        // selectedIndex 3 and new data, the wheel lands on item 3. Weak keys let the entry drop
        // once its view is garbage collected.
        view.setSelectedItemPosition(selectedIndex.containsKey(view) ? selectedIndex.get(view) : 0);
    }

    @ReactProp(name = "textSize", defaultFloat = 15.0f)
    public void setTextSize(WheelView<String> view, float textSize) {
        // The prop value is treated as dp and converted to pixels, so 15 becomes 15 times the
        // screen density.
        view.setTextSize(PixelUtil.toPixelFromDIP(textSize));
    }

    @ReactProp(name = "textColor")
    public void setTextColor(WheelView<String> view, Integer textColor) {
        view.setNormalItemTextColor(textColor);
    }

    @ReactProp(name = "selectedTextColor")
    public void setSelectedTextColor(WheelView<String> view, Integer selectedTextColor) {
        view.setSelectedItemTextColor(selectedTextColor);
    }

    @ReactProp(name = "isShowDivider", defaultBoolean = true)
    public void setShowDivider(WheelView<String> view, boolean isShowDivider) {
        view.setShowDivider(isShowDivider);
    }

    @ReactProp(name = "dividerColor")
    public void setDividerColor(WheelView<String> view, Integer dividerColor) {
        view.setDividerColor(dividerColor);
    }

    @ReactProp(name = "dividerHeight", defaultFloat = 1.0f)
    public void setDividerHeight(WheelView<String> view, float dividerHeight) {
        // Passed through without dp conversion, unlike textSize and lineSpace.
        view.setDividerHeight(dividerHeight);
    }

    @ReactProp(name = "visibleItems", defaultInt = 5)
    public void setVisibleItems(WheelView<String> view, int visibleItems) {
        view.setVisibleItems(visibleItems);
    }


    @ReactProp(name = "lineSpace")
    public void setLineSpacing(WheelView<String> view, float lineSpacing) {
        // Converted from dp to pixels in the same way as textSize.
        view.setLineSpacing(PixelUtil.toPixelFromDIP(lineSpacing));
    }

    @ReactProp(name = "isCurved", defaultBoolean = true)
    public void setCurved(WheelView<String> view, boolean isCurved) {
        view.setCurved(isCurved);
    }
    @ReactProp(name = "selectedIndex")
    public void setSelectedIndex(WheelView<String> view, int selectedIndex) {
        // Stored first so a later setData can restore it, then applied straight away to the
        // current data.
        this.selectedIndex.put(view, selectedIndex);
        view.setSelectedItemPosition(selectedIndex);
    }
}
