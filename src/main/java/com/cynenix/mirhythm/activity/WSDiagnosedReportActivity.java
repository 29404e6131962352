/*
 * Shows a PDF report from a local file whose path arrives in the "pdf_report" intent extra, under
 * a toolbar whose back arrow closes the screen. onCreate wires the views and loads the PDF once.
 * onResume sets the toolbar title and navigation icon each time the screen returns.
 */
package com.cynenix.mirhythm.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.github.barteksc.pdfviewer.PDFView;
import com.cynenix.mirhythm.R;
import com.cynenix.mirhythm.util.WindowUtil;

import java.io.File;

/**
 * WebService 报告查看界面
 */
public class WSDiagnosedReportActivity extends AppCompatActivity {

    private PDFView mPDFView;  //显示PDF
    private Toolbar mToolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WindowUtil.setTransTitleBar(this);
        setContentView(R.layout.activity_ws_diagnosed_report);

        mPDFView = findViewById(R.id.ws_diagnosed_report);
        mToolbar = findViewById(R.id.ws_diagnosed_report_toolbar);
        setSupportActionBar(mToolbar);

        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        initPDF();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mToolbar.setTitle(getResources().getString(R.string.ecg_measurement_pdf_report));
        mToolbar.setNavigationIcon(R.drawable.left_button);
    }

    /**
     * 通过本地，加载PDF
     */
    private void initPDF() {
        //加载PDF
        Intent intent = getIntent();
        // The extra is used directly as a file path. If the extra is missing it is null, and new
        // File(null) throws NullPointerException.
        String pdfPath = intent.getStringExtra("pdf_report");
        PDFView.Configurator config = mPDFView.fromFile(new File(pdfPath));
        // The viewer opens on the first page, and the pages can be swiped.
        config.defaultPage(0); //默认进入页面
        config.enableSwipe(true);// 默认可滑动
        config.load();        // 加载
    }
}
