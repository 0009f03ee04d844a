/*
 * Posts a vote on a help article: articleId 7 with voteUp true sends POST /api/articles/7/vote_up
 * with no body, and send always returns null.
 */
package altenor.obfuscated.ticket;

import altenor.obfuscated.api.WebApiClient;

import org.json.JSONObject;

public class VoteArticleTask extends CallbackTask {
	private final String articleId;
	private final boolean voteUp;

	public VoteArticleTask(String articleId, boolean voteUp) {
		this.articleId = articleId;
		this.voteUp = voteUp;
	}

	@Override
	public Object execute() {
		return send();
	}
	
	public Void send() {
		String url = "/api/articles/:id".replaceAll(":id", articleId) + "/" + (voteUp ? "vote_up" : "vote_down");
		WebApiClient.getInstance().post(url, (JSONObject) null);
		
		return null;
	}
	
}
