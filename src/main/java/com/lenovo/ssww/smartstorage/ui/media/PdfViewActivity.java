/*
 * Shows a PDF whose location comes from the "PDF_FILE_KEY" intent extra in a PdfView fitted with a
 * CustomControllerBar, under a title bar titled with the licenses string. onCreate must set the
 * layout before initView, because initView finds the PDF view and the title bar in that layout.
 * The screen closes through the system back key, or through a click that reaches onClick from a
 * view whose id is ibtn_back.
 */
package com.lenovo.ssww.smartstorage.ui.media;

import android.os.Bundle;
import android.view.View;

import com.lenovo.ssww.smartstorage.R;
import com.lenovo.ssww.smartstorage.ui.base.MyBaseActivity;
import com.lenovo.ssww.smartstorage.widget.TitleBackLayout;
import com.lenovo.ssww.smartstorage.widget.pdfview.PdfView;
import com.lenovo.ssww.smartstorage.widget.pdfview.widget.CustomControllerBar;

public class PdfViewActivity extends MyBaseActivity implements View.OnClickListener {

    private static final String TAG = "PdfViewActivity";

    private String licensesUrl;

    private void initTitleLayout() {
        final TitleBackLayout titleBackLayout = $(R.id.layout_title);
        titleBackLayout.addBackClickListener(this);
        titleBackLayout.setTransBtnVisible(View.INVISIBLE);
        titleBackLayout.setTransButtonRes(R.drawable.nav_back_black);
        titleBackLayout.setLeftTextVisible(false);
        titleBackLayout.addLeftTextOnClickListener(this);
        titleBackLayout.setTitle(R.string.txt_about_licenses);
    }

    private void initView() {

        // Without an intent, licensesUrl stays null and is still passed to loadPdf.
        if (getIntent()!=null){
            licensesUrl = getIntent().getStringExtra("PDF_FILE_KEY");
        }
        PdfView pdfView = findViewById(R.id.pdf_view);

        pdfView.loadPdf(licensesUrl);

        pdfView.setPDFController(new CustomControllerBar(this));

        initTitleLayout();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }
    @Override
    public void onClick(View v) {
        final int id = v.getId();
        // The title bar's back and left-text listeners both route here, and only the ibtn_back id
        // closes the screen; other ids do nothing.
        if (id == R.id.ibtn_back){
            finish();
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_viewer_pdf);
        setNeedAddEliListener(false);
        initView();
    }

}
