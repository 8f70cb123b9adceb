/*
 * Shows the child's avatar, the kid's name for the parent role, a two-digit hours-and-remainder
 * total, and a title chosen by how many hours were used. bindDuration reads the avatar and the kid
 * name from UserConfigStore each time it runs.
 */
package app.fragment;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardatia.cloudphone.R;
import com.velnetec.edu.mate.view.CircleImageView;

public class UseLevelHolder extends RecyclerView.ViewHolder {
    private final CircleImageView avatarView;
    private final TextView nameView;
    private final TextView hourView;
    private final TextView minView;
    private final TextView titleView;
    private final ImageView titleImageView;

    public UseLevelHolder(View itemView) {
        super(itemView);
        avatarView = (CircleImageView) itemView.findViewById(R.id.c_img);
        nameView = (TextView) itemView.findViewById(R.id.c_name);
        hourView = (TextView) itemView.findViewById(R.id.c_hour);
        minView = (TextView) itemView.findViewById(R.id.c_min);
        titleView = (TextView) itemView.findViewById(R.id.c_title);
        titleImageView = (ImageView) itemView.findViewById(R.id.c_title_img);
    }

    public void bindDuration(long totalHours, long remainerSeconds) {
        String photo = UserConfigStore.getChildrenImg();
        ImageLoader.load(photo, avatarView);

        // Only the parent role sets the name. Otherwise the view keeps whatever text it had.
        if (RoleStore.isParent()) {
            nameView.setText(UserConfigStore.getKidName());
        }

        String h = String.valueOf(totalHours);
        // Pads single digits, so 5 becomes "05" while 12 stays "12".
        if (totalHours <= 9) {
            h = "0" + h;
        }
        hourView.setText(h);

        // Same padding for the second field, so 7 becomes "07".
        String m = String.valueOf(remainerSeconds);
        if (remainerSeconds <= 9) {
            m = "0" + m;
        }
        minView.setText(m);

        // Four bands: under 1 hour, 1 to 2, 3 to 4, and 5 or more. For example, totalHours 4 takes
        // the third band and 5 takes the last.
        if (totalHours < 1) {
            titleView.setBackgroundResource(R.drawable.selector_use_title0_1);
            titleView.setText(R.string.use_title0_1);
            titleImageView.setImageResource(R.mipmap.use_title0_1);
        } else if (1 <= totalHours && totalHours < 3) {
            titleImageView.setImageResource(R.mipmap.use_title1_3);
            titleView.setText(R.string.use_title1_3);
            titleView.setBackgroundResource(R.drawable.selector_use_title1_3);
        } else if (3 <= totalHours && totalHours < 5) {
            titleImageView.setImageResource(R.mipmap.use_title3_5);
            titleView.setText(R.string.use_title3_5);
            titleView.setBackgroundResource(R.drawable.selector_use_title3_5);
        } else {
            titleImageView.setImageResource(R.mipmap.use_title6);
            titleView.setText(R.string.use_title6);
            titleView.setBackgroundResource(R.drawable.selector_use_title6);
        }
    }

}
