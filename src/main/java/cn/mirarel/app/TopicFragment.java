/*
 * Builds the topic list page. A TopicScrollView2 is set up with the activity, the section layout
 * and the topic_list path, and it loads items through an HttpDownloader owned by this fragment.
 * The downloader is started before the first load and terminated when the view is destroyed.
 */
package cn.mirarel.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

// 话题页：最新话题列表
public class TopicFragment extends BaseFragment {

	private HttpDownloader downloader;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_topic, container, false);
		view.findViewById(R.id.add_topic).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), TopicAddActivity.class));
			}
		});
		TopicScrollView2 scroll = (TopicScrollView2) view.findViewById(R.id.mainScrollView);
		scroll.setActivity(getActivity());
		scroll.setParentView(view);
		scroll.setSectionResId(R.layout.section_topic2);
		scroll.setHttpPath("/fsb?action=topic_list");
		downloader = new HttpDownloader(Integer.parseInt(getString(R.string.http_timeout_ms)));
		scroll.setHttpDownloader(downloader);
		downloader.start();
		scroll.loadFromHttp();
		return view;
	}

	@Override
	public void onDestroyView() {
		// Each onCreateView makes a new downloader, so the one from that view is terminated here.
		downloader.terminate();
		super.onDestroyView();
	}
}
