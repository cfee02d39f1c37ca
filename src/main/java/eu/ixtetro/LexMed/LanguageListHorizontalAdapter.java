/*
 * Fills a RecyclerView with one flag ImageButton per entry of horizontalList, and each entry is
 * also the name of a drawable resource. Tapping a flag builds a Play Store link to the app variant
 * for that language, with a referrer that names the current app's language, and opens it through a
 * view intent.
 */
package eu.ixtetro.LexMed;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import java.util.ArrayList;

public class LanguageListHorizontalAdapter
        extends RecyclerView.Adapter<LanguageListHorizontalAdapter.MyViewHolder> {
    Context context;
    ArrayList<String> horizontalList;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        ImageButton image;
        public MyViewHolder(View view) {
            super(view);
            image = (ImageButton) view.findViewById(R.id.image);
        }
    }

    public LanguageListHorizontalAdapter(ArrayList<String> horizontalList, Context context) {
        this.horizontalList = horizontalList;
        this.context = context;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.flag_list_item, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        // getIdentifier() resolves the entry as a drawable name and returns 0 when no drawable has
        // that name.
        holder.image.setImageResource(context.getResources().getIdentifier(horizontalList.get(position), "drawable", context.getPackageName()));

        holder.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String langOfApp = context.getString(R.string.language);
                langOfApp = langOfApp.toUpperCase();
                // For example, entry "ic_de" gives DE, and with app language "en" the link becomes
                // ...id=eu.ixtetro.LexMedDE&referrer=utm_source%3DMedTermsEN%26utm_medium%3Din-app%26utm_content%3DDownloadLangVersion.
                // The inner = and & are percent-encoded, so they stay inside the referrer value.
                String langChoosen = horizontalList.get(position).replace("ic_","");
                langChoosen = langChoosen.toUpperCase();
                String urlToDownload = "https://play.google.com/store/apps/details?id=eu.ixtetro.LexMed" + langChoosen + "&referrer=utm_source%3DMedTerms" + langOfApp + "%26utm_medium%3Din-app%26utm_content%3DDownloadLangVersion";

                OpenAppPage(urlToDownload);

                Log.d("mytag", urlToDownload);
            }
        });
    }

    @Override
    public int getItemCount() {
        return horizontalList.size();
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets startActivity work even when the stored context is not an
     * Activity.
     */
    public void OpenAppPage(String LinkUrl)
    {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(LinkUrl));
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);

    }
}
