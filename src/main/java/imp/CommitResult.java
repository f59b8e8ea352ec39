/*
 * Holds a commit's status code and the list of field names that the import jobs check to decide
 * which fields were confirmed.
 */
package imp;

import java.util.List;

public class CommitResult {
	private int status;
	private List<String> fieldsOK;

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public List<String> getFieldsOK() {
		return fieldsOK;
	}

	public void setFieldsOK(List<String> fieldsOK) {
		this.fieldsOK = fieldsOK;
	}
}
