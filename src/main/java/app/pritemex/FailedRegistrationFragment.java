/*
 * Shows the failed registration screen: Try again calls the host's RetryListener, and Exit
 * finishes the host activity.
 */
package app.pritemex;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.gogo.netjetsconnects.R;

public class FailedRegistrationFragment extends Fragment {

    public RetryListener listener;

    public interface RetryListener {
        void onRetry();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // listener is set only when the host implements RetryListener, and Try again calls it
        // without a null check.
        if (context instanceof RetryListener) {
            listener = (RetryListener) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.ground_reg_fail, container, false);
        Button tryAgain = (Button) layout.findViewById(R.id.try_again_failed_attempt);
        Button exit = (Button) layout.findViewById(R.id.exit);

        tryAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onRetry();
            }
        });

        exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Exit uses getActivity, so unlike Try again it does not depend on the host
                // implementing RetryListener.
                getActivity().finish();
            }
        });

        return layout;
    }
}
