package app.fragment;

import android.app.Activity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.ListView;

import com.gardatia.cloudphone.R;
import com.velnetec.edu.mate.view.SafeDialog;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class SelectDialogHelper {

    public interface SelectCallback {
        void onCallback(String item);
    }

    /**
     * Returns silently when activity is null; choosing an item or the custom entry both dismiss
     * the dialog.
     */
    public static void showSelectDialog(final Activity activity, final FragmentManager fm, final List<String> items, final SelectCallback cb) {
        if (activity == null) {
            return;
        }

        final SafeDialog dialog = new SafeDialog(activity, R.style.common_dialog1);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setContentView(R.layout.agr_content_select);

        final ListView listView = (ListView) dialog.findViewById(R.id.agr_list);

        // 自定义
        View view = dialog.findViewById(R.id.agr_custom);
        view.setOnClickListener(v -> {
            new CreateAgrCustomFragment().show(cb, fm);
            dialog.dismiss();
        });

        listView.setAdapter(new ContentAdapter(items));

        listView.setOnItemClickListener((parent, view1, position, id) -> {
            cb.onCallback(items.get(position));
            dialog.dismiss();
        });

        dialog.show();
    }

    /**
     * Items are numbered from 1 with no trailing newline, e.g. ["a","b"] gives "1.a\n2.b"; an
     * empty list gives "".
     */
    public static String formatNumbered(List<String> data) {
        StringBuilder sb = new StringBuilder();
        int sz = data.size();
        for (int i = 0; i < sz; i++) {
            sb.append((i + 1) + "." + data.get(i));

            if (i < sz - 1) {
                sb.append("\n");
            }
        }

        return sb.toString();
    }

    /**
     * Unlike formatNumbered, this adds a space after the dot and a trailing newline. Bad JSON
     * keeps whatever was built before the failure, possibly "".
     */
    public static String formatJsonList(String input) {
        StringBuilder sb = new StringBuilder();

        JSONArray jo;
        try {
            jo = new JSONArray(input);

            for (int i = 0; i < jo.length(); i++) {
                sb.append((i + 1) + ". " + jo.get(i));
                sb.append("\n");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return sb.toString();
    }
}
