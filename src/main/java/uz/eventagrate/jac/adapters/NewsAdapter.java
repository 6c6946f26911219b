/*
 * Shows news articles with a title, date, text preview, picture, unread marker and share button.
 * The unread marker depends on Utils.isNewsRead for the item's id. Whatever marks an article read
 * elsewhere therefore changes this list on its next redraw. The share button builds a plain-text
 * message naming the current Parse user and the article, then hands it to the system chooser.
 */
package uz.eventagrate.jac.adapters;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.parse.ParseUser;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import uz.eventagrate.jac.R;
import uz.eventagrate.jac.helpers.FontsHelper;
import uz.eventagrate.jac.helpers.Utils;
import uz.eventagrate.jac.list_objects.NewsItem;

public class NewsAdapter extends BaseAdapter{
	private Activity context;
	private ArrayList<NewsItem> data;
	private FontsHelper fontsHelper;
	
	static class ViewHolder {
		public TextView tvTitle;
		public TextView tvDate;
		public TextView tvContent;
		private View vBadge;
    	public ImageView ivPicture;
    	public ImageView ivShare;
    }

	public NewsAdapter(Activity context, ArrayList<NewsItem> data) {
		this.context = context;
		this.data = data;
		fontsHelper = new FontsHelper(context);
	}

	@Override
	public int getCount() {
		return data.size();
	}
	@Override
	public NewsItem getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	public String getItemObjectId(int position) {
		return getItem(position).id;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {		
		// Final so that the share listener created below can capture the item bound at this
		// moment.
		final NewsItem item = getItem(position);
		View rowView = convertView;
		
	    if (rowView == null) {
	      LayoutInflater inflater = context.getLayoutInflater();
	      rowView = inflater.inflate(R.layout.news_list_item, null);
	      ViewHolder viewHolder = new ViewHolder();
	      viewHolder.tvTitle = (TextView) rowView.findViewById(R.id.tvTitle);
	      viewHolder.tvDate = (TextView) rowView.findViewById(R.id.tvDate);
		  viewHolder.tvContent = (TextView) rowView.findViewById(R.id.tvContent);
		  
		  viewHolder.ivPicture = (ImageView) rowView.findViewById(R.id.ivPicture);
		  viewHolder.ivShare = (ImageView) rowView.findViewById(R.id.ivShare);
		  viewHolder.vBadge = rowView.findViewById(R.id.vBadge);
	      
	      viewHolder.tvTitle.setTypeface(fontsHelper.getRegular());
          viewHolder.tvDate.setTypeface(fontsHelper.getHelvetica());
          viewHolder.tvContent.setTypeface(fontsHelper.getHelvetica());
	      rowView.setTag(viewHolder);
	    }
	    
	    ViewHolder holder = (ViewHolder) rowView.getTag();
    	holder.tvTitle.setText(item.title);
		
    	holder.tvContent.setText(item.content);
    	
    	// The pattern gives a two-digit day, an abbreviated month name and a four-digit year.
    	holder.tvDate.setText(Utils.getFormatedDate("dd MMM yyyy", item.date));
    	
    	// Read state is checked on every bind, not cached. Both branches set visibility, so a
    	// recycled row does not keep the marker of its previous article.
    	if (Utils.isNewsRead(context, item.id))
			holder.vBadge.setVisibility(View.GONE);
		else
			holder.vBadge.setVisibility(View.VISIBLE);
    	
    	// A remote picture shows app_icn while loading. Without one, no_image is loaded, which
    	// also clears an image left from a recycled row.
    	if(item.picture != null)
			Picasso.with(context).load(item.picture.getUrl()).fit().centerInside().placeholder(R.drawable.app_icn).into(holder.ivPicture);
    	else
    		Picasso.with(context).load(R.drawable.no_image).fit().centerInside().into(holder.ivPicture);
    	
    	// A new listener is attached on every bind, replacing the one from the row's previous
    	// article. This makes a recycled row share the article it now shows.
    	holder.ivShare.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				// The message combines the current user's username, the article title in quotes
				// and an article link ending in the item id.
				String shareBodyText = ParseUser.getCurrentUser().getString("username") + " shared with you the news article \"" + item.title + "\" from JAC Application\n" + "http://news.example/site/index.php/home/news/"+item.id;
				sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBodyText);
				context.startActivity(Intent.createChooser(sharingIntent, "Share Image"));
			}
		});
    	
	    return rowView;
	}

}
