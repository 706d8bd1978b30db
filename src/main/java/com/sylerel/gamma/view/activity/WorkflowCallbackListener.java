/*
 * Holds the workflow activity as an HtmlContainer document and adds no methods of its own.
 */
package com.sylerel.gamma.view.activity;

import com.sylerel.gamma.util.HtmlContainer;

final class WorkflowCallbackListener implements HtmlContainer.Document {
    final WorkflowActivity activity;

    WorkflowCallbackListener(WorkflowActivity activity) {
        this.activity = activity;
    }
}
