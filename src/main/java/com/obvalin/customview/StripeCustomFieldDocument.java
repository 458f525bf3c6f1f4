/*
 * Builds the Stripe document picker. render wires an add button that opens the system file picker
 * with request code 546, a delete button, and a spinner of every StripeDocumentType value; the
 * spinner's selection is pushed to the listener under the DOCUMENT key. After the activity
 * receives a chosen file, uploadCustomFieldDocument swaps the add area for a preview and chooses a
 * thumbnail or icon by MIME type. When the host is StripeActivity, delete and upload keep its
 * current document in step with what is shown.
 */
package com.obvalin.customview;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.obvalin.R;
import com.obvalin.activities.StripeActivity;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Restring;
import com.obvalin.listener.OnStripeListener;
import com.obvalin.model.kycdetails.StripeCustomField;
import com.obvalin.model.kycdetails.Verification;
import com.obvalin.plugin.RoundedCornerTransform;
import com.obvalin.utility.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Document picker for Stripe verification: a type spinner plus an add/preview area; the activity
 * must implement OnStripeListener.
 */
public class StripeCustomFieldDocument implements StripeCustomField.StripeCustomFieldListener {

    private View view;
    private Activity activity;
    private OnStripeListener listener;

    private TextView tvDocumentName;
    private ImageView imgSnapshot;
    private RelativeLayout rlProgress, rlDocumentParent, rlAddDocument;
    private TextView tvRequired, tvCustomFieldLabel;
    private RelativeLayout rlDocumentSelector;
    private Spinner spnDocument;
    private TextView tvDocumentValue;
    private LinearLayout llDeleteImage;
    /**
     * Kept in the same order as the spinner labels, so a spinner position maps straight to a
     * document type.
     */
    private ArrayList<Constants.StripeDocumentType> stripeDocumentList;

    public StripeCustomFieldDocument(Activity activity) {
        this.activity = activity;
        listener = (OnStripeListener) activity;
        view = LayoutInflater.from(activity).inflate(R.layout.layout_stripe_doument, null);
        tvDocumentName = view.findViewById(R.id.tvDocoumentName);
        imgSnapshot = view.findViewById(R.id.imgSnapshot);
        rlProgress = view.findViewById(R.id.rlProgress);
        rlDocumentParent = view.findViewById(R.id.rlDocumentParent);
        rlAddDocument = view.findViewById(R.id.rlAddDocument);
        tvRequired = view.findViewById(R.id.tvRequired);
        tvCustomFieldLabel = view.findViewById(R.id.tvCustomFieldLabel);
        rlDocumentSelector = view.findViewById(R.id.rlDocumentSelector);
        spnDocument = view.findViewById(R.id.spnDocument);
        tvDocumentValue = view.findViewById(R.id.tvDocumentValue);
        llDeleteImage = view.findViewById(R.id.llDeleteImage);
    }

    /**
     * Asks AppManager for storage read and write permission with request code 9. The add button
     * opens the picker only when this returns true.
     */
    private boolean checkPermission() {
        String permission[] = new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
        return AppManager.getInstance().askUserToGrantPermission(activity, permission, null, 9);
    }

    public View render(final StripeCustomField stripeField, final boolean isRequired, Verification verification) {
        // The required marker is shown only for required fields. Upload hides it, and delete
        // restores it under the same rule.
        tvRequired.setVisibility(isRequired ? View.VISIBLE : View.GONE);
        tvCustomFieldLabel.setText(Restring.getString(activity, R.string.document_type));
        rlAddDocument.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!checkPermission()) {
                    return;
                }
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                // Any MIME type is accepted here; the preview falls back to a placeholder for
                // types it has no icon for.
                intent.setType("*/*");
                // EXTRA_ALLOW_MULTIPLE exists only from API 18, so older versions keep the default
                // single selection.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
                }
                // The chosen file comes back through the activity's onActivityResult with code
                // 546, not through this class.
                activity.startActivityForResult(intent, 546);

            }
        });
        llDeleteImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The reset happens only when the host is StripeActivity; any other host leaves
                // the preview as it is. The activity's current document is cleared to null so it
                // matches the emptied view.
                if (activity instanceof StripeActivity) {
                    rlAddDocument.setVisibility(View.VISIBLE);
                    rlDocumentParent.setVisibility(View.GONE);
                    tvRequired.setVisibility(isRequired ? View.VISIBLE : View.GONE);
                    ((StripeActivity) activity).setCurrentDocument(null);
                }
            }
        });
        stripeField.setListener(this);
        final Constants.StripeDocumentType[] documentTypes = Constants.StripeDocumentType.values();
        final ArrayList<String> documentLabelList = new ArrayList<>();
        for (Constants.StripeDocumentType documentType : documentTypes) {
            documentLabelList.add(activity.getString(documentType.label));
        }
        // Built from the same enum array as documentLabelList, so index i in both lists names the
        // same type.
        stripeDocumentList = new ArrayList<>(Arrays.asList(documentTypes));

        ArrayAdapter<String> documentTypeAdapter = new ArrayAdapter<>(activity, R.layout.layout_kyc_spinner_item, documentLabelList);
        spnDocument.setAdapter(documentTypeAdapter);
        // Preselects index 3, the fourth enum value, so reordering the enum changes the default
        // type.
        spnDocument.setSelection(3);
        spnDocument.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                // Shows the label but reports the enum id of the selected position under the
                // DOCUMENT key.
                tvDocumentValue.setText(documentLabelList.get(position));
                listener.onCustomFieldUpdated(Constants.StripeField.DOCUMENT.id, stripeDocumentList.get(spnDocument.getSelectedItemPosition()).id);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        rlDocumentSelector.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The visible selector row forwards its click so the spinner's dropdown opens.
                spnDocument.performClick();
            }
        });
        return view;
    }

    /**
     * currentDocument is a local path or an http(s) URL. meta, when not empty, is an
     * "&&"-separated string whose third part is the MIME type; for example, "a&&b&&image/png"
     * gives image/png. meta with fewer than three parts throws ArrayIndexOutOfBoundsException, and
     * with no meta, currentDocument must not be null.
     */
    public void uploadCustomFieldDocument(String currentDocument, String meta) {
        rlDocumentParent.setVisibility(View.VISIBLE);
        tvRequired.setVisibility(View.GONE);
        rlAddDocument.setVisibility(View.GONE);
        if (activity instanceof StripeActivity) {
            ((StripeActivity) activity).setCurrentDocument(currentDocument);
        }
        // The value stays empty when both inputs are empty, and the switch then shows the default
        // placeholder.
        String fileMimeType = "";
        if (meta != null && !meta.isEmpty()) {
            fileMimeType = meta.split("&&")[2];
        } else if (!currentDocument.isEmpty()) {
            // Maps the extension from Utils.fileExt through Android's MimeTypeMap, which returns
            // null for extensions it does not know.
            fileMimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(Utils.fileExt(currentDocument));
        }
        rlProgress.setVisibility(View.GONE);
        // Clears any previous image drawable so that an icon set as the background below is not
        // covered by it.
        imgSnapshot.setImageDrawable(null);
        // An unknown extension leaves the preview untouched
        if (fileMimeType == null) {
            return;
        }
        // String switch matching is exact and case-sensitive, so "image/PNG" falls to the default
        // placeholder.
        switch (fileMimeType) {
            case "image/jpeg":
            case "image/pjpeg":
            case "image/png":
                // A local path is loaded as a File and a remote one by URL. Both get rounded
                // corners and a placeholder while loading.
                if (!(currentDocument.startsWith("https://") || currentDocument.startsWith("http://"))) {
                    Picasso.get().load(new File(currentDocument)).transform(new RoundedCornerTransform()).placeholder(R.mipmap.image_placeholder).into(imgSnapshot);
                } else {
                    Picasso.get().load(currentDocument).transform(new RoundedCornerTransform()).placeholder(R.mipmap.image_placeholder).into(imgSnapshot);
                }
                break;
            case "application/pdf":
                imgSnapshot.setBackgroundResource(R.drawable.ic_doc_pdf);
                break;
            case "text/csv":
            case "text/comma-separated-values":
                imgSnapshot.setBackgroundResource(R.drawable.ic_doc_csv);
                break;
            case "application/msword":
                imgSnapshot.setBackgroundResource(R.drawable.ic_doc_doc);
                break;
            case "application/vnd.openxmlformats-officedocument.wordprocessingml.document":
                imgSnapshot.setBackgroundResource(R.drawable.ic_doc_docx);
                break;
            case "application/vnd.openxmlformats-officedocument.presentationml.presentation":
                imgSnapshot.setBackgroundResource(R.drawable.ic_doc_pptx);
                break;
            case "application/vnd.ms-excel":
                imgSnapshot.setBackgroundResource(R.drawable.ic_doc_xls);
                break;
            case "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet":
                imgSnapshot.setBackgroundResource(R.drawable.ic_doc_xlsx);
                break;
            case "text/plain":
                imgSnapshot.setBackgroundResource(R.drawable.ic_doc_txt);
                break;
            case "image/gif":
                imgSnapshot.setBackgroundResource(R.drawable.ic_gif);
                break;
            default:
                // Any other type, including an empty string, gets the generic placeholder.
                imgSnapshot.setBackgroundResource(R.mipmap.image_placeholder);
                break;
        }
    }

    @Override
    public Object getView() {
        // Returns this object as the listener's view handle; render returns the inflated View.
        return this;
    }
}
