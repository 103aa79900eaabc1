/*
 * Adapter that shows each bookmark as a two-line list row, with the title on top and the address
 * below, using the platform's built-in two-line layout.
 */
package jp.calrarel.FAVO;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

//お気に入り一覧のアダプタ（1行にタイトルとURL）
public class ImageListAdapter extends ArrayAdapter<Favorite> {

	public ImageListAdapter(Context context, List<Favorite> list) {
		super(context, android.R.layout.simple_list_item_2, list);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Rows are inflated only when no recycled view is offered; a reused row just has both of
		// its texts overwritten.
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
		}
		Favorite favorite = getItem(position);
		((TextView) convertView.findViewById(android.R.id.text1)).setText(favorite.getTitle());
		((TextView) convertView.findViewById(android.R.id.text2)).setText(favorite.getUrl());
		return convertView;
	}
}
