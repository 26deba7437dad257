/*
 * Holds two public string values with plain getters and setters; toString returns only
 * attributeValue, giving the text "null" when it is unset.
 */
package entity;

public class BasicsData {
    public String attributeValue;
    public String tmpValue;

    public String getAttributeValue() {
        return attributeValue;
    }

    public void setAttributeValue(String attributeValue) {
        this.attributeValue = attributeValue;
    }

    public String getTmpValue() {
        return tmpValue;
    }

    public void setTmpValue(String tmpValue) {
        this.tmpValue = tmpValue;
    }

    @Override
    public String toString() {
        return ""+attributeValue +"";
    }
}
