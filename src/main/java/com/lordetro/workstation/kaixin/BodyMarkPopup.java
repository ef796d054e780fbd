/*
 * Shows a full-screen popup where the user picks one body-mark picture. A row of tabs chooses an
 * image set, and six image slots show that set's plain pictures. Tapping a slot swaps in its
 * highlighted picture and remembers that drawable id. Save hands the id to the listener, and
 * Cancel just closes. The click handlers share two fields: selectedId records which tab is active
 * and tells every slot handler which set to draw, and selectedImage carries the choice to Save.
 */
package com.lordetro.workstation.kaixin;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lordetro.workstation56g.kaixin.R;

/**
 * Builds and wires its whole content in the constructor but never shows itself, so the caller must
 * display it with one of the PopupWindow show methods.
 */
public class BodyMarkPopup extends PopupWindow {

	private Context context;
	private LayoutInflater inflater;
	/**
	 * Root of the inflated layout. Every tab, slot and button is found inside it, and the tab
	 * handlers also use it to look up the previously active tab by id.
	 */
	private View contentView;
	/**
	 * Drawable id of the highlighted slot image, for example R.drawable.equine1_2. It is 0 until a
	 * slot has been tapped and again after a tab switch, so Save without a highlighted slot reports
	 * 0.
	 */
	private int selectedImage;
	/**
	 * View id of the tab that is currently green. The slot handlers compare it against the seven
	 * tab ids to choose the image set, and the tab handlers use it to find the tab to turn white.
	 * It must always name the tab that is green, or the wrong tab would be whitened on the next
	 * switch.
	 */
	private int selectedId;
	/**
	 * Only a scratch reference. Each tab handler reloads it from selectedId before using it, so
	 * its value between clicks carries no meaning.
	 */
	private TextView selectedView;
	/**
	 * Receives the result when Save is tapped. It is called without a null check, so a null
	 * listener here makes Save throw.
	 */
	private BodyMarkListener listener;
	
	
	
	/**
	 * Sets the content view before initWindow and setupListeners run, because setupListeners finds
	 * every view through contentView and would get nothing without it.
	 */
	public BodyMarkPopup(Context context, BodyMarkListener listener) {
			this.context= context;		
			this.listener = listener;
			// Takes the inflater from MainActivity.instance rather than from the context argument,
			// so that static must already be set when the popup is built.
			inflater = MainActivity.instance.getLayoutInflater();	
			// Inflates with no parent, so the popup's size comes from initWindow rather than from
			// the root layout's own parameters.
			contentView = inflater.inflate(R.layout.popu_bodymark, null);
			setContentView(contentView);
			   
			this.initWindow();
			this.setupListeners();
	
	
	}
	
		
	/**
	 * Finds each view once and attaches one handler per tab, one per image slot, and one each for
	 * Cancel and Save. The handlers talk to each other only through selectedId, selectedImage and
	 * the slot images they redraw.
	 */
	private void setupListeners() {
		TextView cancel = (TextView)contentView.findViewById(R.id.tvCancel);
		TextView preServe = (TextView)contentView.findViewById(R.id.tvPreServe);
		// The six slots are final locals because the anonymous handlers below capture them. Each
		// handler redraws several slots, not only the one it belongs to.
		final ImageView bodymark1=(ImageView)contentView.findViewById(R.id.bodymark1);
		final ImageView bodymark2=(ImageView)contentView.findViewById(R.id.bodymark2);
		final ImageView bodymark3=(ImageView)contentView.findViewById(R.id.bodymark3);
		final ImageView bodymark4=(ImageView)contentView.findViewById(R.id.bodymark4);
		final ImageView bodymark5=(ImageView)contentView.findViewById(R.id.bodymark5);
		final ImageView bodymark6=(ImageView)contentView.findViewById(R.id.bodymark6);
		
	    // The Normal tab is final for the same reason: its own handler and the initial setup both
	    // recolour it.
	    final TextView normal = (TextView) contentView.findViewById(R.id.tvNormal);
		
		// Opens with the Normal tab active. This matches the green colour set on the next lines,
		// so the first tab switch finds Normal by this id and whitens it.
		selectedId = R.id.tvNormal;
		selectedView = normal;	
		normal.setBackgroundColor(contentView.getResources().getColor(R.color.green));
		// The general set has four pictures, so only slots 1 to 4 are filled at start. Slots 5 and
		// 6 keep whatever the layout gives them.
		bodymark1.setImageDrawable(contentView.getResources().getDrawable(R.drawable.general0_1));
	    bodymark2.setImageDrawable(contentView.getResources().getDrawable(R.drawable.general0_2));
	    bodymark3.setImageDrawable(contentView.getResources().getDrawable(R.drawable.general0_3));
	    bodymark4.setImageDrawable(contentView.getResources().getDrawable(R.drawable.general0_4));
	  
		// Each tab listener runs in the same order: turn the old tab white, turn this tab green,
		// load this set's unhighlighted images, clear the chosen slot, then store the new
		// selectedId. selectedId must change last. If it changed first, the lookup would find
		// this tab and the old one would stay green. Tapping the already selected tab turns it
		// white and then green again, so it ends highlighted.
		OnClickListener normalListener=new OnClickListener() {		
			@Override
			public void onClick(View v) {
				// Runs while selectedId still holds the old tab. For example, if Cattle is active
				// and Normal is tapped, this finds the Cattle view, the next line whitens it, and
				// Normal turns green. Slots 1 to 4 then get the general pictures, slots 5 and 6
				// are cleared, and selectedId becomes tvNormal.
				selectedView = (TextView)contentView.findViewById(selectedId);
				selectedView.setBackgroundColor(contentView.getResources().getColor(R.color.white));
				normal.setBackgroundColor(contentView.getResources().getColor(R.color.green));
				bodymark1.setImageDrawable(contentView.getResources().getDrawable(R.drawable.general0_1));
			    bodymark2.setImageDrawable(contentView.getResources().getDrawable(R.drawable.general0_2));
			    bodymark3.setImageDrawable(contentView.getResources().getDrawable(R.drawable.general0_3));
			    bodymark4.setImageDrawable(contentView.getResources().getDrawable(R.drawable.general0_4));
			    // Passing a null bitmap empties a slot the general set does not use, so a picture
			    // left over from a larger set such as the six-picture heart set does not linger.
			    bodymark5.setImageBitmap(null);
			    bodymark6.setImageBitmap(null);
			    selectedImage = 0;
			    selectedId = R.id.tvNormal;

			}
		};
		normal.setOnClickListener(normalListener);		
		
		
		
		
		
		
		// Two-picture set: slots 1 and 2 are filled and slots 3 to 6 are emptied.
		final TextView cattle  = (TextView) contentView.findViewById(R.id.tvCattle);
		cattle.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				selectedView = (TextView)contentView.findViewById(selectedId);
				selectedView.setBackgroundColor(contentView.getResources().getColor(R.color.white));
				cattle.setBackgroundColor(contentView.getResources().getColor(R.color.green));
				  bodymark1.setImageDrawable(contentView.getResources().getDrawable(R.drawable.bovine0_1));
				    bodymark2.setImageDrawable(contentView.getResources().getDrawable(R.drawable.bovine0_2));
				    bodymark3.setImageBitmap(null);
				    bodymark4.setImageBitmap(null);
				    bodymark5.setImageBitmap(null);
				    bodymark6.setImageBitmap(null);
				    selectedImage = 0;
				    selectedId = R.id.tvCattle;
			}
		});
		
		
		
		
		// Three-picture set: slots 1 to 3 are filled and slots 4 to 6 are emptied.
		final TextView dog  = (TextView) contentView.findViewById(R.id.tvdog);
		dog.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				selectedView = (TextView)contentView.findViewById(selectedId);
				selectedView.setBackgroundColor(contentView.getResources().getColor(R.color.white));
				dog.setBackgroundColor(contentView.getResources().getColor(R.color.green));
				  bodymark1.setImageDrawable(contentView.getResources().getDrawable(R.drawable.canine0_1));
				    bodymark2.setImageDrawable(contentView.getResources().getDrawable(R.drawable.canine0_2));
				    bodymark3.setImageDrawable(contentView.getResources().getDrawable(R.drawable.canine0_3));
				    bodymark4.setImageBitmap(null);
				    bodymark5.setImageBitmap(null);
				    bodymark6.setImageBitmap(null);
				    selectedImage = 0;
				    selectedId = R.id.tvdog;
			}
		});
		
		
		// Four-picture set: slots 1 to 4 are filled and slots 5 and 6 are emptied.
		final TextView horse  = (TextView) contentView.findViewById(R.id.tvhorse);
		horse.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				selectedView = (TextView)contentView.findViewById(selectedId);
				selectedView.setBackgroundColor(contentView.getResources().getColor(R.color.white));
				horse.setBackgroundColor(contentView.getResources().getColor(R.color.green));
				  bodymark1.setImageDrawable(contentView.getResources().getDrawable(R.drawable.equine0_1));
				    bodymark2.setImageDrawable(contentView.getResources().getDrawable(R.drawable.equine0_2));
				    bodymark3.setImageDrawable(contentView.getResources().getDrawable(R.drawable.equine0_3));
				    bodymark4.setImageDrawable(contentView.getResources().getDrawable(R.drawable.equine0_4));
				    bodymark5.setImageBitmap(null);
				    bodymark6.setImageBitmap(null);
				    selectedImage = 0;
				    selectedId = R.id.tvhorse;
			}
		});
		
		
		// Three-picture set, laid out the same way as the dog tab.
		final TextView feline  = (TextView) contentView.findViewById(R.id.tvFeline);
		feline.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				selectedView = (TextView)contentView.findViewById(selectedId);
				selectedView.setBackgroundColor(contentView.getResources().getColor(R.color.white));
				feline.setBackgroundColor(contentView.getResources().getColor(R.color.green));
				bodymark1.setImageDrawable(contentView.getResources().getDrawable(R.drawable.feline0_1));
				    bodymark2.setImageDrawable(contentView.getResources().getDrawable(R.drawable.feline0_2));
				    bodymark3.setImageDrawable(contentView.getResources().getDrawable(R.drawable.feline0_3));
				    bodymark4.setImageBitmap(null);
				    bodymark5.setImageBitmap(null);
				    bodymark6.setImageBitmap(null);
				    selectedImage = 0;
				    selectedId = R.id.tvFeline;
			}
		});
		
		
		
		// The only set that uses all six slots, so nothing is emptied here.
		final TextView heart  = (TextView) contentView.findViewById(R.id.tvheart);
		heart.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				selectedView = (TextView)contentView.findViewById(selectedId);
				selectedView.setBackgroundColor(contentView.getResources().getColor(R.color.white));
				heart.setBackgroundColor(contentView.getResources().getColor(R.color.green));
				  bodymark1.setImageDrawable(contentView.getResources().getDrawable(R.drawable.cardiac0_1));
				    bodymark2.setImageDrawable(contentView.getResources().getDrawable(R.drawable.cardiac0_2));
				    bodymark3.setImageDrawable(contentView.getResources().getDrawable(R.drawable.cardiac0_3));
				    bodymark4.setImageDrawable(contentView.getResources().getDrawable(R.drawable.cardiac0_4));
				    bodymark5.setImageDrawable(contentView.getResources().getDrawable(R.drawable.cardiac0_5));
				    bodymark6.setImageDrawable(contentView.getResources().getDrawable(R.drawable.cardiac0_6));
				    selectedImage = 0;
				    selectedId = R.id.tvheart;
			}
		});
		
		
		
		// Five-picture set: slots 1 to 5 are filled and slot 6 is emptied.
		final TextView swine = (TextView) contentView.findViewById(R.id.tvswine);
		swine.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				selectedView = (TextView)contentView.findViewById(selectedId);
				selectedView.setBackgroundColor(contentView.getResources().getColor(R.color.white));
				swine.setBackgroundColor(contentView.getResources().getColor(R.color.green));
				bodymark1.setImageDrawable(contentView.getResources().getDrawable(R.drawable.swine0_1));
			    bodymark2.setImageDrawable(contentView.getResources().getDrawable(R.drawable.swine0_2));
			    bodymark3.setImageDrawable(contentView.getResources().getDrawable(R.drawable.swine0_3));
			    bodymark4.setImageDrawable(contentView.getResources().getDrawable(R.drawable.swine0_4));
			    bodymark5.setImageDrawable(contentView.getResources().getDrawable(R.drawable.swine0_5));
			    bodymark6.setImageBitmap(null);
			    selectedImage = 0;
			    selectedId = R.id.tvswine;
			}
		});
		
		
		
		// Redraws the whole active set rather than only slot 1. Every other slot gets its plain
		// picture, which removes the highlight from any slot tapped before, and slot 1 gets the
		// same picture that is stored in selectedImage. For example, with the horse tab active and
		// slot 3 showing equine1_3, a tap here puts equine0_3 back in slot 3 and equine1_1 in slot
		// 1. It also sets selectedImage to R.drawable.equine1_1.
		bodymark1.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				
				// selectedId can only hold one of the seven tab ids set above, so exactly one
				// branch runs on each tap.
				if(selectedId==R.id.tvNormal)
				{
					bodymark1.setImageDrawable(contentView.getResources().getDrawable(R.drawable.general1_1));
					bodymark2.setImageDrawable(contentView.getResources().getDrawable(R.drawable.general0_2));
				    bodymark3.setImageDrawable(contentView.getResources().getDrawable(R.drawable.general0_3));
				    bodymark4.setImageDrawable(contentView.getResources().getDrawable(R.drawable.general0_4));
				    // Re-empties the slots the general set does not use, so redrawing after a
				    // highlight never brings back a picture from another set.
				    bodymark5.setImageBitmap(null);
				    bodymark6.setImageBitmap(null);
				    selectedImage= R.drawable.general1_1;
				}else if(selectedId==R.id.tvCattle)
				{	
					// The cattle set has two pictures, so every slot beyond 2 is emptied again on
					// each tap.
					bodymark1.setImageDrawable(contentView.getResources().getDrawable(R.drawable.bovine1_1));
					bodymark2.setImageDrawable(contentView.getResources().getDrawable(R.drawable.bovine0_2));
					bodymark3.setImageBitmap(null);
				    bodymark4.setImageBitmap(null);
				    bodymark5.setImageBitmap(null);
				    bodymark6.setImageBitmap(null);
				    selectedImage= R.drawable.bovine1_1;
				}else if(selectedId==R.id.tvdog)
				{
					bodymark1.setImageDrawable(contentView.getResources().getDrawable(R.drawable.canine1_1));
					bodymark2.setImageDrawable(contentView.getResources().getDrawable(R.drawable.canine0_2));
				    bodymark3.setImageDrawable(contentView.getResources().getDrawable(R.drawable.canine0_3));
				    bodymark4.setImageBitmap(null);
				    bodymark5.setImageBitmap(null);
				    bodymark6.setImageBitmap(null);
				    selectedImage= R.drawable.canine1_1;
				    		
				}else if(selectedId==R.id.tvhorse)
				{
					bodymark1.setImageDrawable(contentView.getResources().getDrawable(R.drawable.equine1_1));
					bodymark2.setImageDrawable(contentView.getResources().getDrawable(R.drawable.equine0_2));
				    bodymark3.setImageDrawable(contentView.getResources().getDrawable(R.drawable.equine0_3));
				    bodymark4.setImageDrawable(contentView.getResources().getDrawable(R.drawable.equine0_4));
				    bodymark5.setImageBitmap(null);
				    bodymark6.setImageBitmap(null);
				    selectedImage= R.drawable.equine1_1;
				}else if(selectedId==R.id.tvFeline)
				{
					bodymark1.setImageDrawable(contentView.getResources().getDrawable(R.drawable.feline1_1));
					bodymark2.setImageDrawable(contentView.getResources().getDrawable(R.drawable.feline0_2));
				    bodymark3.setImageDrawable(contentView.getResources().getDrawable(R.drawable.feline0_3));
				    bodymark4.setImageBitmap(null);
				    bodymark5.setImageBitmap(null);
				    bodymark6.setImageBitmap(null);
				    selectedImage= R.drawable.feline1_1;
				}else if(selectedId==R.id.tvheart)
				{
					// The heart branch rewrites all six slots, because that set fills every one of
					// them.
					bodymark1.setImageDrawable(contentView.getResources().getDrawable(R.drawable.cardiac1_1));
					bodymark2.setImageDrawable(contentView.getResources().getDrawable(R.drawable.cardiac0_2));
				    bodymark3.setImageDrawable(contentView.getResources().getDrawable(R.drawable.cardiac0_3));
				    bodymark4.setImageDrawable(contentView.getResources().getDrawable(R.drawable.cardiac0_4));
				    bodymark5.setImageDrawable(contentView.getResources().getDrawable(R.drawable.cardiac0_5));
				    bodymark6.setImageDrawable(contentView.getResources().getDrawable(R.drawable.cardiac0_6));
				    selectedImage= R.drawable.cardiac1_1;
				}else if(selectedId==R.id.tvswine)
				{
					// The swine set fills five slots. Slot 6 was already emptied when the swine
					// tab was chosen and is not touched here.
					bodymark1.setImageDrawable(contentView.getResources().getDrawable(R.drawable.swine1_1));
					bodymark2.setImageDrawable(contentView.getResources().getDrawable(R.drawable.swine0_2));
				    bodymark3.setImageDrawable(contentView.getResources().getDrawable(R.drawable.swine0_3));
				    bodymark4.setImageDrawable(contentView.getResources().getDrawable(R.drawable.swine0_4));
				    bodymark5.setImageDrawable(contentView.getResources().getDrawable(R.drawable.swine0_5));
				    selectedImage= R.drawable.swine1_1;
					
				}
			}
		});
		
		
		
		
		
		// Same scheme as slot 1: plain pictures everywhere, the highlighted picture in slot 2, and
		// that picture's id stored in selectedImage. All seven sets have at least two pictures, so
		// every branch records a choice.
		bodymark2.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				
				if(selectedId==R.id.tvNormal)
				{
					bodymark1.setImageDrawable(contentView.getResources().getDrawable(R.drawable.general0_1));
					bodymark2.setImageDrawable(contentView.getResources().getDrawable(R.drawable.general1_2));
				    bodymark3.setImageDrawable(contentView.getResources().getDrawable(R.drawable.general0_3));
				    bodymark4.setImageDrawable(contentView.getResources().getDrawable(R.drawable.general0_4));
				    bodymark5.setImageBitmap(null);
				    bodymark6.setImageBitmap(null);
				    selectedImage= R.drawable.general1_2;
				}else if(selectedId==R.id.tvCattle)
				{	
					bodymark1.setImageDrawable(contentView.getResources().getDrawable(R.drawable.bovine0_1));
					bodymark2.setImageDrawable(contentView.getResources().getDrawable(R.drawable.bovine1_2));
					bodymark3.setImageBitmap(null);
				    bodymark4.setImageBitmap(null);
				    bodymark5.setImageBitmap(null);
				    bodymark6.setImageBitmap(null);
				    selectedImage= R.drawable.bovine1_2;
				}else if(selectedId==R.id.tvdog)
				{
					bodymark1.setImageDrawable(contentView.getResources().getDrawable(R.drawable.canine0_1));
					bodymark2.setImageDrawable(contentView.getResources().getDrawable(R.drawable.canine1_2));
				    bodymark3.setImageDrawable(contentView.getResources().getDrawable(R.drawable.canine0_3));
				    bodymark4.setImageBitmap(null);
				    bodymark5.setImageBitmap(null);
				    bodymark6.setImageBitmap(null);
				    selectedImage= R.drawable.canine1_2;
				    		
				}else if(selectedId==R.id.tvhorse)
				{
					bodymark1.setImageDrawable(contentView.getResources().getDrawable(R.drawable.equine0_1));
					bodymark2.setImageDrawable(contentView.getResources().getDrawable(R.drawable.equine1_2));
				    bodymark3.setImageDrawable(contentView.getResources().getDrawable(R.drawable.equine0_3));
				    bodymark4.setImageDrawable(contentView.getResources().getDrawable(R.drawable.equine0_4));
				    bodymark5.setImageBitmap(null);
				    bodymark6.setImageBitmap(null);
				    selectedImage= R.drawable.equine1_2;
				}else if(selectedId==R.id.tvFeline)
				{
					bodymark1.setImageDrawable(contentView.getResources().getDrawable(R.drawable.feline0_1));
					bodymark2.setImageDrawable(contentView.getResources().getDrawable(R.drawable.feline1_2));
				    bodymark3.setImageDrawable(contentView.getResources().getDrawable(R.drawable.feline0_3));
				    bodymark4.setImageBitmap(null);
				    bodymark5.setImageBitmap(null);
				    bodymark6.setImageBitmap(null);
				    selectedImage= R.drawable.feline1_2;
				}else if(selectedId==R.id.tvheart)
				{
					bodymark1.setImageDrawable(contentView.getResources().getDrawable(R.drawable.cardiac0_1));
					bodymark2.setImageDrawable(contentView.getResources().getDrawable(R.drawable.cardiac1_2));
				    bodymark3.setImageDrawable(contentView.getResources().getDrawable(R.drawable.cardiac0_3));
				    bodymark4.setImageDrawable(contentView.getResources().getDrawable(R.drawable.cardiac0_4));
				    bodymark5.setImageDrawable(contentView.getResources().getDrawable(R.drawable.cardiac0_5));
				    bodymark6.setImageDrawable(contentView.getResources().getDrawable(R.drawable.cardiac0_6));
				    selectedImage= R.drawable.cardiac1_2;
				}else if(selectedId==R.id.tvswine)
				{
					bodymark1.setImageDrawable(contentView.getResources().getDrawable(R.drawable.swine0_1));
					bodymark2.setImageDrawable(contentView.getResources().getDrawable(R.drawable.swine1_2));
				    bodymark3.setImageDrawable(contentView.getResources().getDrawable(R.drawable.swine0_3));
				    bodymark4.setImageDrawable(contentView.getResources().getDrawable(R.drawable.swine0_4));
				    bodymark5.setImageDrawable(contentView.getResources().getDrawable(R.drawable.swine0_5));
				    selectedImage= R.drawable.swine1_2;
					
				}
			}
		});

		
		
		// For slot 3, the cattle branch does nothing because that set leaves slot 3 empty. Tapping
		// the blank slot keeps the earlier selectedImage and the current pictures. The other six
		// sets highlight their third picture in the usual way.
		bodymark3.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				// With the general set, a tap here restores slots 1, 2 and 4 to plain pictures.
				// For example, after slot 1 showed general1_1, it returns to general0_1 and
				// selectedImage becomes R.drawable.general1_3.
				if(selectedId==R.id.tvNormal)
				{
					bodymark1.setImageDrawable(contentView.getResources().getDrawable(R.drawable.general0_1));
					bodymark2.setImageDrawable(contentView.getResources().getDrawable(R.drawable.general0_2));
				    bodymark3.setImageDrawable(contentView.getResources().getDrawable(R.drawable.general1_3));
				    bodymark4.setImageDrawable(contentView.getResources().getDrawable(R.drawable.general0_4));
				    bodymark5.setImageBitmap(null);
				    bodymark6.setImageBitmap(null);
				    selectedImage= R.drawable.general1_3;
				}else if(selectedId==R.id.tvCattle)
				{	
					
				}else if(selectedId==R.id.tvdog)
				{
					bodymark1.setImageDrawable(contentView.getResources().getDrawable(R.drawable.canine0_1));
					bodymark2.setImageDrawable(contentView.getResources().getDrawable(R.drawable.canine0_2));
				    bodymark3.setImageDrawable(contentView.getResources().getDrawable(R.drawable.canine1_3));
				    bodymark4.setImageBitmap(null);
				    bodymark5.setImageBitmap(null);
				    bodymark6.setImageBitmap(null);
				    selectedImage= R.drawable.canine1_3;
				    		
				}else if(selectedId==R.id.tvhorse)
				{
					bodymark1.setImageDrawable(contentView.getResources().getDrawable(R.drawable.equine0_1));
					bodymark2.setImageDrawable(contentView.getResources().getDrawable(R.drawable.equine0_2));
				    bodymark3.setImageDrawable(contentView.getResources().getDrawable(R.drawable.equine1_3));
				    bodymark4.setImageDrawable(contentView.getResources().getDrawable(R.drawable.equine0_4));
				    bodymark5.setImageBitmap(null);
				    bodymark6.setImageBitmap(null);
				    selectedImage= R.drawable.equine1_3;
				}else if(selectedId==R.id.tvFeline)
				{
					bodymark1.setImageDrawable(contentView.getResources().getDrawable(R.drawable.feline0_1));
					bodymark2.setImageDrawable(contentView.getResources().getDrawable(R.drawable.feline0_2));
				    bodymark3.setImageDrawable(contentView.getResources().getDrawable(R.drawable.feline1_3));
				    bodymark4.setImageBitmap(null);
				    bodymark5.setImageBitmap(null);
				    bodymark6.setImageBitmap(null);
				    selectedImage= R.drawable.feline1_3;
				}else if(selectedId==R.id.tvheart)
				{
					bodymark1.setImageDrawable(contentView.getResources().getDrawable(R.drawable.cardiac0_1));
					bodymark2.setImageDrawable(contentView.getResources().getDrawable(R.drawable.cardiac0_2));
				    bodymark3.setImageDrawable(contentView.getResources().getDrawable(R.drawable.cardiac1_3));
				    bodymark4.setImageDrawable(contentView.getResources().getDrawable(R.drawable.cardiac0_4));
				    bodymark5.setImageDrawable(contentView.getResources().getDrawable(R.drawable.cardiac0_5));
				    bodymark6.setImageDrawable(contentView.getResources().getDrawable(R.drawable.cardiac0_6));
				    selectedImage= R.drawable.cardiac1_3;
				}else if(selectedId==R.id.tvswine)
				{
					bodymark1.setImageDrawable(contentView.getResources().getDrawable(R.drawable.swine0_1));
					bodymark2.setImageDrawable(contentView.getResources().getDrawable(R.drawable.swine0_2));
				    bodymark3.setImageDrawable(contentView.getResources().getDrawable(R.drawable.swine1_3));
				    bodymark4.setImageDrawable(contentView.getResources().getDrawable(R.drawable.swine0_4));
				    bodymark5.setImageDrawable(contentView.getResources().getDrawable(R.drawable.swine0_5));
				    selectedImage= R.drawable.swine1_3;
					
				}
			}
		});

		
		
		// Only the general, horse, heart and swine sets have a fourth picture. Under the cattle,
		// dog and feline tabs this slot is empty, and a tap changes nothing.
		bodymark4.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				if(selectedId==R.id.tvNormal)
				{
					bodymark1.setImageDrawable(contentView.getResources().getDrawable(R.drawable.general0_1));
					bodymark2.setImageDrawable(contentView.getResources().getDrawable(R.drawable.general0_2));
				    bodymark3.setImageDrawable(contentView.getResources().getDrawable(R.drawable.general0_3));
				    bodymark4.setImageDrawable(contentView.getResources().getDrawable(R.drawable.general1_4));
				    bodymark5.setImageBitmap(null);
				    bodymark6.setImageBitmap(null);
				    selectedImage= R.drawable.general1_4;
				}else if(selectedId==R.id.tvCattle)
				{	
					
				}else if(selectedId==R.id.tvdog)
				{
										
				}else if(selectedId==R.id.tvhorse)
				{
					bodymark1.setImageDrawable(contentView.getResources().getDrawable(R.drawable.equine0_1));
					bodymark2.setImageDrawable(contentView.getResources().getDrawable(R.drawable.equine0_2));
				    bodymark3.setImageDrawable(contentView.getResources().getDrawable(R.drawable.equine0_3));
				    bodymark4.setImageDrawable(contentView.getResources().getDrawable(R.drawable.equine1_4));
				    bodymark5.setImageBitmap(null);
				    bodymark6.setImageBitmap(null);
				    selectedImage= R.drawable.equine1_4;
				}else if(selectedId==R.id.tvFeline)
				{
					
				}else if(selectedId==R.id.tvheart)
				{
					bodymark1.setImageDrawable(contentView.getResources().getDrawable(R.drawable.cardiac0_1));
					bodymark2.setImageDrawable(contentView.getResources().getDrawable(R.drawable.cardiac0_2));
				    bodymark3.setImageDrawable(contentView.getResources().getDrawable(R.drawable.cardiac0_3));
				    bodymark4.setImageDrawable(contentView.getResources().getDrawable(R.drawable.cardiac1_4));
				    bodymark5.setImageDrawable(contentView.getResources().getDrawable(R.drawable.cardiac0_5));
				    bodymark6.setImageDrawable(contentView.getResources().getDrawable(R.drawable.cardiac0_6));
				    selectedImage= R.drawable.cardiac1_4;
				}else if(selectedId==R.id.tvswine)
				{
					bodymark1.setImageDrawable(contentView.getResources().getDrawable(R.drawable.swine0_1));
					bodymark2.setImageDrawable(contentView.getResources().getDrawable(R.drawable.swine0_2));
				    bodymark3.setImageDrawable(contentView.getResources().getDrawable(R.drawable.swine0_3));
				    bodymark4.setImageDrawable(contentView.getResources().getDrawable(R.drawable.swine1_4));
				    bodymark5.setImageDrawable(contentView.getResources().getDrawable(R.drawable.swine0_5));
				    selectedImage= R.drawable.swine1_4;
					
				}
			}
		});
		
		
		
		// Only the heart and swine sets fill slot 5, so only those two branches redraw and record
		// a choice. Under every other tab a tap leaves the state as it was.
		bodymark5.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				if(selectedId==R.id.tvNormal)
				{
					
				}else if(selectedId==R.id.tvCattle)
				{	
					
				}else if(selectedId==R.id.tvdog)
				{
									
				}else if(selectedId==R.id.tvhorse)
				{
					
				}else if(selectedId==R.id.tvFeline)
				{
					
				}else if(selectedId==R.id.tvheart)
				{
					bodymark1.setImageDrawable(contentView.getResources().getDrawable(R.drawable.cardiac0_1));
					bodymark2.setImageDrawable(contentView.getResources().getDrawable(R.drawable.cardiac0_2));
				    bodymark3.setImageDrawable(contentView.getResources().getDrawable(R.drawable.cardiac0_3));
				    bodymark4.setImageDrawable(contentView.getResources().getDrawable(R.drawable.cardiac0_4));
				    bodymark5.setImageDrawable(contentView.getResources().getDrawable(R.drawable.cardiac1_5));
				    bodymark6.setImageDrawable(contentView.getResources().getDrawable(R.drawable.cardiac0_6));
				    selectedImage= R.drawable.cardiac1_5;
				}else if(selectedId==R.id.tvswine)
				{
					// The swine branch highlights its fifth picture and leaves slot 6 as the tab
					// handler left it.
					bodymark1.setImageDrawable(contentView.getResources().getDrawable(R.drawable.swine0_1));
					bodymark2.setImageDrawable(contentView.getResources().getDrawable(R.drawable.swine0_2));
				    bodymark3.setImageDrawable(contentView.getResources().getDrawable(R.drawable.swine0_3));
				    bodymark4.setImageDrawable(contentView.getResources().getDrawable(R.drawable.swine0_4));
				    bodymark5.setImageDrawable(contentView.getResources().getDrawable(R.drawable.swine1_5));
				    selectedImage= R.drawable.swine1_5;
				}
			}
		});
		
		
		
		
		
		// Only the heart set fills slot 6, so its branch is the only one that changes anything. In
		// every other tab, including swine with five pictures, a tap does nothing.
		bodymark6.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				if(selectedId==R.id.tvNormal)
				{
					
				}else if(selectedId==R.id.tvCattle)
				{	
					
				}else if(selectedId==R.id.tvdog)
				{
									
				}else if(selectedId==R.id.tvhorse)
				{
					
				}else if(selectedId==R.id.tvFeline)
				{
					
				}else if(selectedId==R.id.tvheart)
				{
					bodymark1.setImageDrawable(contentView.getResources().getDrawable(R.drawable.cardiac0_1));
					bodymark2.setImageDrawable(contentView.getResources().getDrawable(R.drawable.cardiac0_2));
				    bodymark3.setImageDrawable(contentView.getResources().getDrawable(R.drawable.cardiac0_3));
				    bodymark4.setImageDrawable(contentView.getResources().getDrawable(R.drawable.cardiac0_4));
				    bodymark5.setImageDrawable(contentView.getResources().getDrawable(R.drawable.cardiac0_5));
				    bodymark6.setImageDrawable(contentView.getResources().getDrawable(R.drawable.cardiac1_6));
				    selectedImage= R.drawable.cardiac1_6;
				}else if(selectedId==R.id.tvswine)
				{
					
				}
			}
		});
		
		
		

		
		
		
		
		
		// Closes without calling the listener, so a choice made so far is dropped.
		cancel.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				BodyMarkPopup.this.dismiss();

			}
		});
		
		// Reports selectedImage first and then closes, so the listener runs while the popup is
		// still showing. The value is 0 when no slot has been tapped since the popup opened or
		// since the last tab switch.
		preServe.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				listener.onSelected(selectedImage);
				BodyMarkPopup.this.dismiss();
			}
		});
		
		
	}



	/**
	 * Sizes the popup to fill the screen in both directions, so no area lies outside it to tap.
	 * Making it focusable lets it take key events such as back.
	 */
	private void initWindow()
	{
		this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		this.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
		this.setFocusable(true);
		// An empty BitmapDrawable gives the window a non-null background, which older PopupWindow
		// versions require before the back key dismisses a focusable popup.
		this.setBackgroundDrawable(new BitmapDrawable());
	}
	
		

	
	


	
	/*
	 * Receives the drawable id of the chosen body mark.
	 */
	public interface BodyMarkListener{
	    /**
	     * Called from the Save click handler on the UI thread. The argument is either one of the
	     * highlighted drawable ids set by the slot handlers, or 0.
	     */
	    public void onSelected(int id);
	}
	
}
