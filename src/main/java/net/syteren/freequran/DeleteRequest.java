package net.syteren.freequran;

/**
 * What FileDeleteTask needs: the service to update, the source URI and the file to delete.
 */
public class DeleteRequest {
	final AudioCacheService service;
	final String from;
	final String path;
	public DeleteRequest(AudioCacheService svc, String from, String path) {
		service = svc;
		this.from = from;
		this.path = path;
	}
}
