/*
 * Adds gaps between the cells of a GridLayoutManager grid. The first row gets no gap above it and
 * each later row gets spacing above it. With three columns, the horizontal insets are split so
 * every cell loses the same width.
 */
package instagram.downloader.download.videos.photos.widget;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class GridSpacingDecoration extends RecyclerView.ItemDecoration {
    private int spacing;

    public GridSpacingDecoration(int spacing) {
        this.spacing = spacing;

        // Rounds spacing up to a multiple of 3 so spacing / 3 and spacing * 2 / 3 come out exact:
        // 4 or 5 becomes 6, and 6 stays 6.
        if (spacing % 3 == 1) {
            this.spacing = spacing + 2;
        } else if (spacing % 3 == 2) {
            this.spacing = spacing + 1;
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        GridLayoutManager gridLayoutManager = (GridLayoutManager) parent.getLayoutManager();
        int gridSpan = gridLayoutManager.getSpanCount();
        int posInGrid = parent.getChildAdapterPosition(view);
        if (gridLayoutManager.getSpanSizeLookup().getSpanGroupIndex(posInGrid, gridSpan) == 0) {
            outRect.top = 0;
        } else {
            outRect.top = spacing;
        }

        // The column is taken from the adapter position, which matches the grid only while each
        // item takes one span.
        int column = posInGrid % gridSpan;
        if (gridSpan == 3) {
            // With spacing 6 the left|right insets are 0|4, 2|2 and 4|0, so each cell gives up 4
            // and each gap between columns is 6.
            if (column == 0) {
                outRect.left = 0;
                outRect.right = spacing * 2 / 3;
            } else if (column == 1) {
                outRect.left = outRect.right = spacing / 3;
            } else if (column == 2) {
                outRect.left = spacing * 2 / 3;
                outRect.right = 0;
            }
        }
        outRect.bottom = 0;
    }
}
