/*
 * Manages on-screen text inputs as numbered slots in two parallel lists, one with the views and
 * one with the last accepted text. A slot is free when its text entry is null. CreateTextInput
 * reserves a slot at once and builds the EditText later on _Handler. The EditText's TextWatcher
 * decides which edits are kept in the text list, and native code reads that list through
 * GetTextInput.
 */
package jp.co.welletro;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsoluteLayout;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ALNativeEdit {
	/**
	 * new Handler() binds to the looper of the thread that first loads this class, and every view
	 * operation here is posted to it.
	 */
	public static Handler _Handler = new Handler();
	/**
	 * Both lists always have the same length; an index returned by CreateTextInput addresses the
	 * same slot in each.
	 */
	private static List<EditText> _EditTextList = Collections.synchronizedList(new ArrayList<EditText>());
	private static  List<String> _InputTextList = Collections.synchronizedList(new ArrayList<String>());
	public static EditText GetEditText(int index){
		// Returns null before the create runnable has run and after a release.
		return _EditTextList.get(index);
	}
	public static int GetEditeTextCount(){
		return _EditTextList.size();
	}
	protected static AbsoluteLayout GetAbsoluteLayout(){
		return (ALActivity.GetAbsoluteLayout());
	}
	/**
	 * Both lists are cleared at once, freeing the slot immediately. Only the view removal waits
	 * for the handler; a create still pending then has run and put its view in the slot.
	 */
	public static void ReleaseTextInput(final int index){
		final EditText et = _EditTextList.get(index);
		_EditTextList.set(index, null);
		_InputTextList.set(index, null);
		_Handler.post(new Runnable() { 
			@Override
			public void run() {
				GetAbsoluteLayout().removeView(et != null ? et : _EditTextList.set(index, null));
			}
		});
	}
	public static int CreateTextInput(
			final Activity act
			,final int left_
			,final int top_
			,final int width_
			,final int height_
			,final String inittext
			,final int color
			,final int dotsize){

		int index = -1;
		// Reuses the first free slot: with texts ["a", null, "b"] the new index is 1, and only
		// when none is free does the list grow.
		for(int i=0;i<_EditTextList.size();i++){
			if(_InputTextList.get(i)==null){
				_EditTextList.set(i, null);
				// Setting "" marks the slot as taken right away, so GetTextInput works for the
				// returned index before the view exists.
				_InputTextList.set(i, "");
				index=i;
				break;
			}
		}
		if(index==-1){
			_EditTextList.add(null);
			_InputTextList.add("");
			index = _EditTextList.size()-1;
		}
		final int fidx = index;
		_Handler.post(new Runnable() {
			@Override
			public void run() {
				EditText edittext = new EditText(act);
				_EditTextList.set(fidx, edittext);
				// Matches the "" stored for the slot, so the two start out equal.
				edittext.setText("");		//EditTextは一律空白
				edittext.setTextSize(TypedValue.COMPLEX_UNIT_PX,dotsize);
				edittext.setPadding(0, 0, 0, 0);
				edittext.setBackgroundColor(Color.WHITE);
				edittext.bringToFront();
				edittext.setTextColor(color);
				edittext.setFocusable(true);
				edittext.setFocusableInTouchMode(true);
				edittext.requestFocus();
				// These input extras ask the keyboard not to offer emoji.
				Bundle bundle = edittext.getInputExtras(true);
				bundle.putBoolean("allowEmoji", false);
				bundle.putBoolean("allowDecoEmoji", false);
				GetAbsoluteLayout().addView(edittext, new AbsoluteLayout.LayoutParams(width_, height_, left_, top_)); 

				edittext.addTextChangedListener(new TextWatcher() {
					@Override
					public void afterTextChanged(Editable arg) {
						String temp = arg.toString();
						
						// Re-entry guard: setText below fires this callback again with the stored
						// text, and the equality check then makes that call do nothing.
						if(!_InputTextList.get(fidx).equals(temp)){

							
							boolean rejected=false;
							
							// Marks the edit as rejected if any character is a high surrogate, a
							// euro sign or a pound sign.
							for (char code : temp.toCharArray()) {
								
					            if (0xD800 <= code && code <= 0xDbFF) { // サロゲートペアの上位
					                
					                System.out.printf("code[%c] : %s%n", code, Integer.toHexString(code));
					                
					                rejected=true;
					                break;
					            }
					            
					            if (0x20AC == code) { // ユーロ記号
					                
					                System.out.printf("code[%c] : %s%n", code, Integer.toHexString(code));
					                
					                rejected=true;
					                break;
					            }
					            if (0x00A3 == code) { // ポンド記号
					                
					                System.out.printf("code[%c] : %s%n", code, Integer.toHexString(code));
					                
					                rejected=true;
					                break;
					            }		
					            
					        }
							
							// Shorter text is accepted before the rejection check, so a deletion
							// is always kept; "abc" to "ab" stores "ab".
							if(_InputTextList.get(fidx).length() > temp.length()){
								_InputTextList.set(fidx, temp);
								return;
							}

							if(rejected==false) 
							{

							// Here temp differs from the stored text and is at least as long, so
							// it is non-empty. A trailing newline is not stored: the view goes
							// back to the stored text with the cursor at its end, and the keyboard
							// is hidden.
							if(temp.charAt(temp.length()-1)=='\n'){
								_EditTextList.get(fidx).setText(_InputTextList.get(fidx));
								_EditTextList.get(fidx).setSelection(_InputTextList.get(fidx).length());
								InputMethodManager inputMethodManager=(InputMethodManager)act.getSystemService(Activity.INPUT_METHOD_SERVICE);
								inputMethodManager.hideSoftInputFromWindow(_EditTextList.get(fidx).getWindowToken(), 0);
							}else{
								_InputTextList.set(fidx, temp);
							}

							}
							else
							
							{
								// A rejected edit puts back the last accepted text and moves the
								// cursor to its end.
								_EditTextList.get(fidx).setText(_InputTextList.get(fidx));
								_EditTextList.get(fidx).setSelection(_InputTextList.get(fidx).length());
							}
							
						}
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start,int count, int after) {

					}

					@Override
					public void onTextChanged(CharSequence s, int start,int before, int count) {

					}
					
				});

			}
		});
		return index;
	}
	public static String GetTextInput(int index){
		// Returns null for a released slot.
		return _InputTextList.get(index);
	}
}
