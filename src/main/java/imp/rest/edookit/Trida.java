/*
 * Binds one `Trida` XML element with JAXB, mapping its `PkTrida`, `Zkratka` and `Rocnik` child
 * elements onto fields of the same names; `TridaList` holds these elements as its repeated `Trida`
 * items.
 */
package imp.rest.edookit;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "Trida")
public class Trida {
    
    /**
     * JAXB reads this element as an `Integer`, unlike the other two child elements, which stay
     * text.
     */
    @XmlElement(name = "PkTrida")
    private Integer PkTrida;
    
    @XmlElement(name = "Zkratka")
    private String Zkratka;
    
    @XmlElement(name = "Rocnik")
    private String Rocnik;
    
    public Integer getPkTrida() {
        return PkTrida;
    }

    public void setPkTrida(Integer PkTrida) {
        this.PkTrida = PkTrida;
    }
    
    public String getZkratka() {
        return Zkratka;
    }

    public void setZkratka(String Zkratka) {
        this.Zkratka = Zkratka;
    }
    
    public String getRocnik() {
        return Rocnik;
    }

    public void setRocnik(String Rocnik) {
        this.Rocnik = Rocnik;
    }
}
