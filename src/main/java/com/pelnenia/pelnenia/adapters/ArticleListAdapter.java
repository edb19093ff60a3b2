package com.pelnenia.pelnenia.adapters;

import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavonix.adapters.CellHolder;
import com.quavonix.adapters.SectionedListAdapter;
import com.pelnenia.pelnenia.article.ArticleGridFragment;
import com.pelnenia.pelnenia.database.Post;
import com.pelnenia.pelnenia.helpers.ImageLoader;
import com.pelnenia.pelnenia.helpers2.FontLoader;
import com.pelnenia.pelnenia.views.ShareTriangle;
import com.pelnenia.raptorsrapture.R;
import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;
import java.util.List;

public class ArticleListAdapter extends SectionedListAdapter<ArticleListAdapter.ArticleHolder> {

    public static class ArticleHolder implements CellHolder {
        public ImageView image;
        public ImageView playButton;
        public TextView title;
        public TextView site;
        public TextView time;
        public TextView shareCount;
        public ShareTriangle shareTriangle;
        public View bottomLine;
        public View shareBackground;
        public View shareView;
    }

    Context context;
    LayoutInflater inflater;
    public List<Post> articles;
    public List<Post> standardArticles;
    public List<Post> videoArticles;

    ArticleGridFragment listener;
    boolean refreshPending = false;

    public ArticleListAdapter(Context context, LayoutInflater inflater, ArticleGridFragment listener) {
        this.context = context;
        this.inflater = inflater;
        this.listener = listener;
    }

    public void setArticles(List<Post> articles, boolean hasMore) {
        this.articles = articles;
        // Re-arms the one-shot next-page request so the refresh cell can ask for more once for
        // this new data set.
        this.refreshPending = true;

        this.standardArticles = new ArrayList<Post>();
        this.videoArticles = new ArrayList<Post>();

        // A null list leaves both split lists empty rather than null.
        if (articles != null) {
            for (Post article : articles) {
                if (!article.isVideo) {
                    this.standardArticles.add(article);
                } else {
                    this.videoArticles.add(article);
                }
            }
        }

        LinkedTreeMap<String, Object> sections = new LinkedTreeMap<String, Object>();
        sections.put("Articles", articles);
        // The "More" section holds no items; it becomes section 1, which getRowCount gives one row
        // and usesCustomView renders as the refresh cell.
        if (hasMore) {
            sections.put("More", null);
        }

        setSections(sections);
    }

    public Post findLatestArticle() {

        if (articles == null) return null;

        // Scan at most the first 21 posts (indexes 0 to 20); with 20 or fewer posts the scan
        // ends at the last index instead.
        int limit = 20;
        if (articles.size() <= limit) {
            limit = articles.size() - 1;
        }

        String imagePath = null;
        Post latest = null;
        // The list is newest first: walks from the newest post and stops at the first one that
        // has a large image; if none has one, the last post scanned is returned anyway. An empty
        // list gives limit -1, so the loop never runs and null is returned.
        for (int pos = 0; imagePath == null && pos <= limit; pos++) {
            Post article = articles.get(pos);
            latest = article;
            imagePath = article.getLargeImage();
        }

        return latest;
    }

    @Override
    public int getRowCount(int sectionId) {

        // The "More" section (index 1) is null but shows exactly one row, the refresh cell; every
        // other section counts its items, so a null "Articles" section shows no rows.
        if (sectionId == 1) {
            return 1;
        } else {
            return super.getRowCount(sectionId);
        }
    }

    @Override
    public View createView(int position, int section, View recyclableView) {

        return inflater.inflate(R.layout.cell_article, null);
    }

    @Override
    public ArticleHolder createHolder(int position, int section, View view) {

        ArticleHolder holder = new ArticleHolder();
        holder.image = (ImageView) view.findViewById(R.id.cell_article_image);
        holder.playButton = (ImageView) view.findViewById(R.id.cell_article_play_button);
        holder.title = (TextView) view.findViewById(R.id.cell_article_title);
        holder.site = (TextView) view.findViewById(R.id.cell_article_site);
        holder.time = (TextView) view.findViewById(R.id.cell_article_time);
        holder.shareCount = (TextView) view.findViewById(R.id.cell_article_num_shares);
        holder.bottomLine = view.findViewById(R.id.article_bottom_line);
        holder.shareBackground = view.findViewById(R.id.cell_article_num_shares_background);
        holder.shareView = view.findViewById(R.id.cell_article_num_shares_view);
        holder.shareTriangle = (ShareTriangle) view.findViewById(R.id.cell_article_num_shares_triangle);

        holder.title.setTypeface(FontLoader.getOswaldLight(context));
        holder.time.setTypeface(FontLoader.getOswaldLight(context));
        holder.site.setTypeface(FontLoader.getOswaldBold(context));
        holder.shareCount.setTypeface(FontLoader.getOswaldLight(context));

        return holder;
    }

    @Override
    public void bindHolder(int position, int section, int row,
                           ArticleHolder holder, View view) {

        // Before the first layout pass the cell has no measured width, so it is derived from the
        // screen instead.
        int width = view.getMeasuredWidth();
        if (width == 0) {
            Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            width = size.x;
            float dpWidth = size.x / context.getResources().getDisplayMetrics().density;
            // Wide screens (over 700dp) and landscape show two columns; 20px is taken off before
            // halving, e.g. a 1200px screen gives (1200 - 20) / 2 = 590px per cell.
            if (dpWidth > 700 || context.getResources().getBoolean(R.bool.landscape)) {
                width = size.x - 20;
                width /= 2;
            }
        }

        // Keeps a 355:300 aspect ratio, e.g. width 710 gives height 600.
        int height = (width * 300) / 355;

        AbsListView.LayoutParams params = (AbsListView.LayoutParams) view.getLayoutParams();
        if (params == null) {
            params = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        } else {
            params.height = height;
        }

        view.setLayoutParams(params);

        Post article = (Post) getItem(position);

        String title = article.postTitle;
        // A title containing "(video)" in any case also counts as a video even when isVideo is
        // false.
        if (article.isVideo || title.toLowerCase().contains("(video)")) {
            holder.playButton.setVisibility(View.VISIBLE);
            view.setContentDescription(title + " Video Cell");
        } else {
            holder.playButton.setVisibility(View.GONE);
            view.setContentDescription(title + " Cell");
        }

        holder.title.setText(title);
        holder.site.setText(article.getDisplayName());
        holder.time.setText(article.getTimeAgo());

        // Clears the recycled image first so a reused cell does not show the previous post's
        // picture while the new one loads.
        holder.image.setImageDrawable(null);
        ImageLoader.loadLogo(article, holder.image, context);

        int color = article.getPostColor();
        holder.bottomLine.setBackgroundColor(color);
        holder.site.setBackgroundColor(color);
        holder.time.setBackgroundColor(color);
        holder.shareBackground.setBackgroundColor(color);
        holder.shareTriangle.setTriangleColor(color);

        holder.shareView.setVisibility(View.GONE); //hide share count
    }

    @Override
    public View createCustomView(int position, int section, View recyclableView) {

        View refView = inflater.inflate(R.layout.cell_refresh, null);
        TextView titleText = (TextView) refView.findViewById(R.id.cell_refresh_title);
        titleText.setTypeface(FontLoader.getOswaldLight(context));

        // Showing the refresh cell triggers loading of the next page once per data set
        if (refreshPending) {
            refreshPending = false;
            listener.loadMoreArticles();
        }

        return refView;
    }

    @Override
    public boolean usesCustomView(int position, int section) {

        // Only the "More" section (index 1) uses the refresh cell; every other section uses
        // article cells.
        return section == 1;
    }

}
