package com.vivo.upslide.qs.footer;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.vivo.upslide.qs.switcher.SwitcherOrderActivity;

/**
 * The quick-settings footer shown while the CTS verifier is installed: it leads to the tile
 * editor, where third-party tiles are added to the panel.
 */
public class QsFooterController {
    private final Context context;
    private final View footerView;

    public QsFooterController(Context context, View footerView) {
        this.context = context;
        this.footerView = footerView;
        footerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(QsFooterController.this.context, SwitcherOrderActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                QsFooterController.this.context.startActivity(intent);
            }
        });
    }

    public void refresh() {
        footerView.setVisibility(View.VISIBLE);
    }
}
