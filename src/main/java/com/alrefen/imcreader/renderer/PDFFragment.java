package com.alrefen.imcreader.renderer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.alrefen.imcreader.data.Section;
import com.alrefen.imcreader.renderer.pageviews.BasePageView;
import com.alrefen.imcreader.renderer.pageviews.ScrollPageView;
import com.alrefen.imcreader.renderer.pageviews.SinglePageView;
import com.alrefen.imcreader.renderer.pageviews.SpreadPageView;
import com.alrefen.imcreader.util.SupportUtilities;

/**
 * One pager screen: a spread of two pages in landscape where the section is a spread, a
 * scrolling stack where the stack has several pages, else a single page.
 */
public class PDFFragment extends Fragment {

    private static final String ARG_POSITION = "position";
    private static final String ARG_STACK_POSITION = "stackPosition";

    private BasePageView pageView;

    public static Fragment init(int position, int stackPosition) {
        PDFFragment fragment = new PDFFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_POSITION, position);
        args.putInt(ARG_STACK_POSITION, stackPosition);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        IssuePDF issuePDF = IssuePDF.getInstance();
        if (issuePDF == null || issuePDF.getIssue() == null) return null;

        int position = getArguments().getInt(ARG_POSITION);
        int stackPosition = getArguments().getInt(ARG_STACK_POSITION);
        boolean landscape = SupportUtilities.isLandscape(getActivity());
        // In landscape the pager position is a landscape screen; the page views take the stack's portrait position
        int page = landscape ? issuePDF.getPortraitPositionFromLandscapePosition(position, false) : position;

        if (landscape && issuePDF.getPageOrientationForSection(position, true) == Section.ORIENTATION_SPREAD) {
            pageView = new SpreadPageView(getActivity(), inflater, container, position);
        } else if (issuePDF.pageCountForStack(page) > 1) {
            pageView = new ScrollPageView(getActivity(), inflater, container, position);
        } else {
            pageView = new SinglePageView(getActivity(), inflater, container, position);
        }
        pageView.setPage(page, stackPosition);
        return pageView.getView();
    }

    // The screen coming into view puts its page's custom interface over the reader
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && pageView != null && getActivity() instanceof RendererActivity) {
            ((RendererActivity) getActivity()).loadCustomInterfaceWithId(IssuePDF.getInstance().getCustomInterfaceIdForPage(pageView.page, 0));
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (pageView != null) {
            pageView.hideInteractiveLayer();
            pageView.cleanUp();
            pageView = null;
        }
    }
}
