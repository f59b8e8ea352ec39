/*
 * Binds the `Tridy` root element, collecting each repeated `Trida` child into one list through
 * field access.
 */
package imp.rest.edookit;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "Tridy")
@XmlAccessorType(XmlAccessType.FIELD)
public class TridaList {
    
    /**
     * Each `Trida` child element becomes one entry, in document order.
     */
    @XmlElement(name = "Trida")
    private List<Trida> list;

    public List<Trida> getList() {
        return list;
    }

    public void setList(List<Trida> list) {
        this.list = list;
    }
}
