/*
 * A dialog fragment that shows a header, an HTML message and up to two link buttons, all described
 * in its arguments bundle. Pressing a button opens its URL and marks the notification as handled.
 * Cancelling the dialog marks it as well. Marking stores the notification id through
 * FirebaseLocalDAO, reads back recent handled ids, joins them, trims the result to at most 36
 * characters and sends it as the Firebase Analytics user property "Notifications". Arguments read:
 * "Header", "Message", an optional "Buttons" bundle holding nested "Button0"/"Button1" bundles
 * with "Label" and "URL", and the notification key.
 */
package eu.ixtetro.LexMed;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import eu.ixtetro.Consts.FirebaseConsts;

import java.util.regex.Pattern;

public class ProductsDlg extends DialogFragment
{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final View view = inflater.inflate(R.layout.products_dlg, container);
        // Back and taps outside both cancel the dialog, which goes through onCancel below.
        getDialog().setCancelable(true);
        getDialog().setCanceledOnTouchOutside(true);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().setTitle(null);

        final String header = getArguments().getString("Header");
        final String message = getArguments().getString("Message");

        // A missing or empty header hides the view with GONE, so it takes no space.
        if (header != null && !header.isEmpty())
        {
            ((TextView) view.findViewById(R.id.prodDlgHeader)).setText(header);
            view.findViewById(R.id.prodDlgHeader).setVisibility(View.VISIBLE);
        }
        else
            view.findViewById(R.id.prodDlgHeader).setVisibility(View.GONE);

        // The two-argument fromHtml exists only from API 24 (N). Older versions use the
        // one-argument form.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N)
            ((TextView) view.findViewById(R.id.prodDlgText)).setText(Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY));
        else
            ((TextView) view.findViewById(R.id.prodDlgText)).setText(Html.fromHtml(message));

        if (getArguments().containsKey("Buttons"))
        {
            Bundle buttonsBundle = getArguments().getBundle("Buttons");
            if (buttonsBundle != null)
            {
                // Keys are read as "Button0" up to "Button(size-1)". Only indices 0 and 1 are
                // wired to views, so any further entries are ignored.
                for (int i = 0; i < buttonsBundle.size(); i++)
                {
                    Bundle button = buttonsBundle.getBundle("Button" + i);
                    final String label = button.getString("Label");
                    // final so the click listener created in this iteration captures this button's
                    // own URL.
                    final String URL = button.getString("URL");
                    if (i == 0)
                    {
                        ((TextView) view.findViewById(R.id.prodDlgBtn1)).setText(label);
                        view.findViewById(R.id.prodDlgBtn1).setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(URL));
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                                // The notification is recorded before dismiss, while the fragment
                                // is still attached and getContext and getArguments are available.
                                notificationHandled();
                                dismiss();
                            }
                        });
                        // With one button the second is hidden. With no "Buttons" key, both
                        // buttons keep their layout defaults.
                        if (buttonsBundle.size() == 1)
                            view.findViewById(R.id.prodDlgBtn2).setVisibility(View.GONE);
                    }
                    else
                        if (i == 1)
                        {
                            ((TextView) view.findViewById(R.id.prodDlgBtn2)).setText(label);
                            view.findViewById(R.id.prodDlgBtn2).setOnClickListener(new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.setData(Uri.parse(URL));
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(intent);
                                    notificationHandled();
                                    dismiss();
                                }
                            });
                        }
                }
            }
        }

        ((TextView)view.findViewById(R.id.prodDlgHeader)).setTypeface(Typeface.createFromAsset(getContext().getAssets(), "roboto_medium.ttf"));
        ((TextView)view.findViewById(R.id.prodDlgText)).setTypeface(Typeface.createFromAsset(getContext().getAssets(), "roboto_medium.ttf"));

        return view;
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {
        // Cancelling counts as handling too, so the notification is recorded whether or not a link
        // was followed.
        notificationHandled();
        super.onCancel(dialog);
    }

    /**
     * Records the current notification id locally, then rebuilds the analytics user property from
     * the last handled ids. A SQLException is only printed, and the DAO and cursor are closed in
     * every case.
     */
    private void notificationHandled()
    {
        FirebaseLocalDAO firebaseLocalDAO = new FirebaseLocalDAO(getContext());
        Cursor notifsCursor = null;
        try
        {
            firebaseLocalDAO.open();
            firebaseLocalDAO.storeHandledNotification(getArguments().getString(FirebaseConsts.NOTIFICATION_KEY));
            Log.d("Problem10", "Do lokalnej DB dodano identyfikator: " + getArguments().getString(FirebaseConsts.NOTIFICATION_KEY));
            notifsCursor = firebaseLocalDAO.getLast15HandledNotifs();
            if (notifsCursor != null)
            {
                String notifsString = "";
                notifsCursor.moveToFirst();
                do
                {
                    // Ids are joined with no separator, in the cursor's row order.
                    notifsString = notifsString.concat(notifsCursor.getString(notifsCursor.getColumnIndex(FirebaseLocalDAO.COLUMN_NOTIFICATION_ID)));
                }
                while (notifsCursor.moveToNext());

                // Cut off trailing identifiers (each starting with an upper-case letter) until the string fits in 36 characters
                while (notifsString.length() > 36)
                {
                    // Scans from the end for the last character that is unchanged by toUpperCase
                    // and is not a digit, and treats it as the start of the last id. For example,
                    // a 40-character string whose last upper-case letter is at index 34 becomes
                    // substring(0, 34), 34 characters long, and the loop stops. Symbols such as
                    // '-' also equal their upper case and would count as a start.
                    int lastIndex = -1;
                    for (int i = notifsString.length() - 1; i >= 0; i--)
                    {
                        String character = String.valueOf(notifsString.charAt(i));
                        boolean isDigit = Pattern.matches("\\d", character);
                        if (character.equals(character.toUpperCase()) && !isDigit)
                        {
                            lastIndex = i;
                            break;
                        }
                    }
                    notifsString = notifsString.substring(0, lastIndex);
                }

                Log.d("Problem10", "Jako UserProperty zostanie przesalny ciag: " + notifsString);
                // Firebase user property values are limited to 36 characters, which is why the
                // joined string is trimmed to that length.
                MedTermsApplication.mFirebaseAnalytics.setUserProperty("Notifications", notifsString);
            }
        }
        catch (SQLException e)
        {
            e.printStackTrace();
        }
        finally
        {
            // The cursor is closed before the DAO that produced it.
            if (notifsCursor != null)
                notifsCursor.close();
            firebaseLocalDAO.close();
        }
    }
}
