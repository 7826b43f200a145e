/*
 * Orders users by their letter field. "@" sorts ahead of every other letter, "#" sorts after every
 * other letter, and the rest use String.compareTo.
 */
package app.media2;

import com.vallano.moment.entity.user.BaseUserBean;

import java.util.Comparator;

public class LetterComparator implements Comparator<BaseUserBean> {
    @Override
    public int compare(BaseUserBean o1, BaseUserBean o2) {
        // Equality is tested first, so two "#" letters compare as 0, and "@" against "#" gives -1.
        // Any exception makes the pair compare as equal.
        try {
            if (o1.getLetter().equals(o2.getLetter())) {
                return 0;
            } else if (o1.getLetter().equals("@") || o2.getLetter().equals("#")) {
                return -1;
            } else if (o1.getLetter().equals("#") || o2.getLetter().equals("@")) {
                return 1;
            } else {
                return o1.getLetter().compareTo(o2.getLetter());
            }
        } catch (Exception e) {
            return 0;
        }
    }

}
