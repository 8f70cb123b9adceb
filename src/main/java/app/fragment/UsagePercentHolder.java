/*
 * Shows three percentage bars for study, game and other use. The constructor gives each bar its
 * colors, number color, name and icon once. setBarValues then only updates the current values, in
 * the order study, game, other.
 */
package app.fragment;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.gardatia.cloudphone.R;
import com.velnetec.edu.mate.view_utils.PercentageBar;

public class UsagePercentHolder extends RecyclerView.ViewHolder {
    private final PercentageBar studyBar;
    private final PercentageBar gameBar;
    private final PercentageBar otherBar;

    public UsagePercentHolder(View itemView) {
        super(itemView);
        studyBar = (PercentageBar) itemView.findViewById(R.id.p_study);
        // Each bar pairs a category color with a second color that is also used for its number.
        studyBar.setColors(R.color.color_study, R.color.color1);
        studyBar.setPbNumberColor(R.color.color1);
        studyBar.setPbName(R.string.use_study);
        studyBar.setPbIcon(R.mipmap.p_study);

        gameBar = (PercentageBar) itemView.findViewById(R.id.p_game);
        gameBar.setColors(R.color.color_game, R.color.color28);
        gameBar.setPbNumberColor(R.color.color28);
        gameBar.setPbName(R.string.use_game);
        gameBar.setPbIcon(R.mipmap.p_game);

        otherBar = (PercentageBar) itemView.findViewById(R.id.p_other);
        otherBar.setColors(R.color.color_other, R.color.color30);
        otherBar.setPbNumberColor(R.color.color30);
        otherBar.setPbName(R.string.use_other);
        otherBar.setPbIcon(R.mipmap.p_other);
    }

    /**
     * The values are passed to the bars as given.
     */
    public void setBarValues(int studyHour, int gameValue, int otherValue) {
        studyBar.setPbBarCurrent(studyHour);
        gameBar.setPbBarCurrent(gameValue);
        otherBar.setPbBarCurrent(otherValue);
    }
}
