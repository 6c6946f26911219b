/*
 * Adapts a list of city and country pairs, showing the city and country name in two light-font
 * text views. Because the constructor takes a plain Context, inflation goes through
 * LayoutInflater.from. getCity gives callers a compact label for a chosen entry.
 */
package uz.eventagrate.jac.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import uz.eventagrate.jac.R;
import uz.eventagrate.jac.helpers.FontsHelper;
import uz.eventagrate.jac.list_objects.CityCountry;

public class CityCountryAdapter extends BaseAdapter{
	private Context context;
	private ArrayList<CityCountry> data;
	private FontsHelper fontsHelper;
	
	static class ViewHolder {
		public TextView tvCity;
		public TextView tvCountry;
    }
	
	public CityCountryAdapter(Context context, ArrayList<CityCountry> data) {
		this.context = context;
		this.data = data;
		fontsHelper = new FontsHelper(context);
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public CityCountry getItem(int index) {
		return data.get(index);
	}

	@Override
	public long getItemId(int index) {
		return index;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CityCountry item = getItem(position);
		View rowView = convertView;
		
		// Typefaces are applied only when a row is first inflated; recycled rows keep them.
		if (rowView == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			rowView = inflater.inflate(R.layout.city_country_item, null);
			
			ViewHolder viewHolder = new ViewHolder();
			viewHolder.tvCity = (TextView) rowView.findViewById(R.id.tvCity);
			viewHolder.tvCountry = (TextView) rowView.findViewById(R.id.tvCountry);
			
			viewHolder.tvCity.setTypeface(fontsHelper.getLight());
			viewHolder.tvCountry.setTypeface(fontsHelper.getLight());
			
			rowView.setTag(viewHolder);
		}
		ViewHolder holder = (ViewHolder) rowView.getTag();
		
		holder.tvCity.setText(item.city);
		holder.tvCountry.setText(item.country);	
		
		return rowView;
	}
	
	/**
	 * Joins the city with the country code, not the country name. For example, city Paris and code
	 * FR give "Paris, FR".
	 */
	public String getCity(int position) {
		return getItem(position).city + ", " + getItem(position).countryCode;
	}
}
