/*
 * A one-line text field that mirrors typing into the game view: added text is sent to onAppendText
 * and removed text becomes onKeyBackspace calls. The editor action erases the last known text and
 * resends the whole line ending in a newline. setView must run before setTextUnlistened, because
 * it creates the listener that method detaches and reattaches. The view reference is static, so
 * every instance and every listener use the view set last.
 */
package com.sylarix.barnyarn;

import android.content.Context;
import android.os.Build;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

public class GameEditText extends EditText {
    private void setProperties() {
        setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        setMaxLines(1);

        int options = EditorInfo.IME_ACTION_NONE;

        // From API 11 the IME is kept out of fullscreen; older versions drop the extract UI
        // instead.
        if (Build.VERSION.SDK_INT >= 11)
            options |= EditorInfo.IME_FLAG_NO_FULLSCREEN;
        else
            options |= EditorInfo.IME_FLAG_NO_EXTRACT_UI;

        setImeOptions(options);
    } //setProperties

    public GameEditText(Context context) {
        super(context);
        setProperties();
    } //GameEditText

    public GameEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setProperties();
    } //GameEditText

    public GameEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setProperties();
    } //GameEditText

    /**
     * Registers only the editor-action listener. The text watcher is attached by
     * setTextUnlistened.
     */
    public void setView(GameGLSurfaceView view) {
        mView = view;
        mTextWatcher = new TextChangeListener();
        setOnEditorActionListener(mTextWatcher);
    } //setView

    /**
     * Needs setView to have been called first, since mTextWatcher is created there.
     */
    public void setTextUnlistened(String text) {
        // Replace the text without reporting the change to the game view.
        removeTextChangedListener(mTextWatcher);
        setText(text);
        // The cursor is placed at the end, where afterTextChanged expects new text to be added.
        setSelection(text.length());
        // The game set this text itself, so it is what the game already holds.
        mTextWatcher.mOriginalText = text;
        addTextChangedListener(mTextWatcher);
    } //setTextUnlistened

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;

        // The switch uses the event's key code. Keys that are consumed return true without
        // reaching EditText.
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_BACK:
                mView.requestFocus();
                // fall through to the default handling
            default:
                result = super.onKeyDown(keyCode, event);
                break;
            // These navigation and forward-delete keys are consumed, so the cursor stays at the
            // end of the text.
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_FORWARD_DEL:
            case KeyEvent.KEYCODE_MOVE_HOME:
            case KeyEvent.KEYCODE_MOVE_END:
                // swallowed
                break;
            // Enter goes to the game view and is not passed on to EditText.
            case KeyEvent.KEYCODE_ENTER:
                mView.onEnterPressed();
                break;
        }

        return result;
    } //onKeyDown

    /**
     * Static nested class: it reaches the game view through the outer class's static mView.
     */
    public static class TextChangeListener implements TextWatcher, TextView.OnEditorActionListener {
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            mStr = s.toString();
        }

        public void afterTextChanged(Editable editable) {
            // Only the length is compared. "cat" to "cats" appends "s", and "cats" to "ca" sends
            // two backspaces.
            int dLen = editable.length() - mStr.length();

            if(dLen <= 0) {
                for(; dLen < 0; ++dLen) {
                     mView.onKeyBackspace();
                }
            }
            else {
                // The added text is the part after the old length, so the new text is assumed to
                // extend the old text.
                String addedBit = editable.subSequence(mStr.length(), editable.length()).toString();
                mView.onAppendText(addedBit);
            }

            mStr = editable.toString();
            // What the game now holds, used by onEditorAction to know how many characters to
            // erase.
            mOriginalText = mStr;
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // do nothing
        }

        public boolean onEditorAction(TextView tview, int id, KeyEvent e) {
            if (tview == mView.mTextField) {
                // Delete the previously entered text.
                for (int n = mOriginalText.length(); n > 0; --n) {
                   mView.onKeyBackspace();
                }

                // Resend the whole field text, ending with a newline.
                String text = tview.getText().toString();

                if (text.length() == 0)
                    text = "\n";
                else {
                    char last = text.charAt(text.length() - 1);

                    if ('\n' != last)
                        text += '\n';
                }

                mView.onAppendText(text);
            }

            // Returns false, so the default editor-action handling still runs.
            return false;
        }

        private String mStr;
        private String mOriginalText = "";
    } //TextChangeListener

    private TextChangeListener mTextWatcher;
    /**
     * Static: every instance and every listener share the view set by the last setView call.
     */
    private static GameGLSurfaceView mView;
} //GameEditText
