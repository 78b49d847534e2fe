/*
 * Shows top podcasts by reusing the favourites screen as it stands: list, spinners, genre handling
 * and buttons all come from MainActivityPodcastMy. Only the title, the request's action name and
 * the edit button's visibility differ.
 */
package de.fenrorel.player;

import android.view.View;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivityPodcastTop extends MainActivityPodcastMy {

    public MainActivityPodcastTop() {
        m_title = "Top Podcasts";
    }

    @Override
    public JSONObject getRequest() {
        // Same keys, paging and genre rule as the parent's request; only actionName differs.
        m_akt_page++;

        String s_keyword  = m_search.getText().toString();

        long selectedGenre = m_comboGenre.getSelectedItemId();
        long selectedSubgenre = m_comboSubgenre.getSelectedItemId();

        JSONObject data = new JSONObject();
        try {
            data.put("actionName",  "getToppodcasts");
            data.put("stichwort",   s_keyword);
            data.put("keyword",     s_keyword);
            data.put("page",        String.valueOf(m_akt_page));

            if( selectedGenre !=0 || selectedSubgenre!=0 ) {

                String genre_to_search;

                if(selectedSubgenre!=0)
                    genre_to_search = String.valueOf(selectedSubgenre);
                else
                    genre_to_search = String.valueOf(selectedGenre);

                data.put("genre_id",    genre_to_search);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return data;
    }

    @Override
    public void  initView() {
        super.initView();

        // Hidden after the parent has wired it, so its mode toggle cannot be pressed; INVISIBLE
        // still keeps its space in the layout.
        m_editBtn.setVisibility(View.INVISIBLE);
    }
}
