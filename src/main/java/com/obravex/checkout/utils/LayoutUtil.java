/*
 * Small view helpers: one ties a clear button and an emptiness callback to a text field through a
 * TextWatcher, and the others convert dp to pixels and read the full display's metrics.
 */
package com.obravex.checkout.utils;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

public class LayoutUtil {

    public interface LayoutCallBack {
        void onCallBack(Object parameter);
    }

    /**
     * Shows clearBtn while the field has text; the button empties the field. After every change
     * the callback gets a Boolean: true when the field is empty.
     */
    public static void setEditTextClearBtn(final EditText editText, final View clearBtn, final LayoutCallBack callBack) {
        // Sets the starting state, since the watcher only reacts to later changes.
        clearBtn.setVisibility(editText.length() > 0 ? View.VISIBLE : View.INVISIBLE);
        // Clearing goes through setText, so the watcher below hides the button and reports true to
        // the callback.
        clearBtn.setOnClickListener(v -> editText.setText(""));
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                boolean empty = s.length() == 0;
                clearBtn.setVisibility(empty ? View.INVISIBLE : View.VISIBLE);
                if (callBack != null) {
                    callBack.onCallBack(empty);
                }
            }
        });
    }

    public static float dp2px(Context context, float dp) {
        // Multiplies by the display density: 16 dp at density 2.0 gives 32 px.
        return dp * context.getResources().getDisplayMetrics().density;
    }

    public static DisplayMetrics getScreenDisplayMetrics(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // getRealMetrics measures the whole display, including areas covered by system
        // decorations.
        windowManager.getDefaultDisplay().getRealMetrics(metrics);
        return metrics;
    }
}
