/*
 * Turns a list of ListItem entries into rows of the list_item layout for the browser's results
 * list. For each row, getView reuses or inflates a view and copies the item's section, subsection,
 * category, node, key and name into a fresh AppState to build the caption. It then sets the
 * favourite star and attaches a click listener that hands the row's position to the browser's
 * DrillDown.
 */
package eu.ixtetro.LexMed;

import android.content.Context;
import android.content.res.Resources;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * @class ListItemArrayAdapter
 * @brief Controlling the results list.
 * 
 */
public class ListItemArrayAdapter extends ArrayAdapter<ListItem> {

	/**
	 * @brief Elements to be acommodated.
	 */
	private ArrayList<ListItem> items;

	/**
	 * Application context of the browser, not the activity itself; it supplies the colour
	 * resources and builds each AppState.
	 */
	Context contextOfActivity;

	BaseBrowserActivity browser;

	/**
	 * @brief Initialises the object.
	 */
	public ListItemArrayAdapter(final BaseBrowserActivity browser,
			int textViewResourceId, ArrayList<ListItem> items) {
		super(browser.getApplicationContext(), textViewResourceId, items);
		contextOfActivity = browser
				.getApplicationContext();
		this.items = items;
		this.browser = browser;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		ListItem anItem = items.get(position);

		// A recycled view is kept only if it carries a nodeTitle view; any other view is dropped
		// and a fresh row is inflated below.
		if (v != null) {
			TextView tt = (TextView) convertView
					.findViewById(R.id.nodeTitle);
			if (tt == null) {
				v = null;
			}
		}

		if (v == null) {
			LayoutInflater vi = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.list_item, null);
		}

		// setThemeDependantViews
		Resources res = contextOfActivity.getResources();

		if (anItem != null) {
			// view object
			TextView tt = (TextView) v.findViewById(R.id.nodeTitle);
			// sub items indicator
			ImageView subImg = (ImageView) v.findViewById(R.id.imgSubItem);

			// favourites indicator
			ImageButton favImg = (ImageButton) v
					.findViewById(R.id.imgLisItemFavIcon);

			// A new listener is made on each call because a recycled row may now show a different
			// position.
			OnItemClickCustomListener listener = new OnItemClickCustomListener(
					position);

			v.setOnClickListener(listener);

			int colorFg = res.getColor(R.color.browser_fg);
			int colorBg = res.getColor(R.color.browser_bg);

			tt.setBackgroundColor(colorBg);
			subImg.setBackgroundColor(colorBg);

			tt.setTextColor(colorFg);

			if (tt != null) {
				// caption
				AppState as = new AppState(contextOfActivity);

				as.Section = anItem.getSection();
				as.Subsection = anItem.getSubsection();
				as.Category = anItem.getCategory();
				as.Item = anItem.getNode();
				as.Code = anItem.getItemKey();
				as.Name = anItem.getName();

				// The URL flag is true only for a non-null, non-empty URL; it is the last argument
				// to toSpannableString.
				boolean urlActive = anItem.getItemUrl() != null
						&& anItem.getItemUrl().length() > 0;

				tt.setText(as.toSpannableString(false, true, false, urlActive));

				// hide sub items indicator
				subImg.setVisibility(View.GONE);

				// set 'favourite' icon
				if (favImg != null) {
					// Any favourite value above zero shows the red star; zero or negative shows
					// the gray one, which also resets a recycled row.
					favImg
							.setImageResource(anItem.getIsFavourite() > 0 ? R.drawable.list_star_red
									: R.drawable.list_star_gray);
				}
			}
		}
		return v;
	}

	@Override
	public int getCount() {
		// Counts the same list that was handed to the superclass, so both see the same items.
		return items.size();
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	/**
	 * @class OnItemClickCustomListener
	 * @brief Handling the keys selecring actions.
	 * 
	 */
	private class OnItemClickCustomListener implements View.OnClickListener {

		private int mPosition;

		OnItemClickCustomListener(int position) {
			mPosition = position;
		}

		public void onClick(View view) {
			view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
			
			// descend item's hierarchy
			browser.DrillDown(mPosition);
		}
	}
}
