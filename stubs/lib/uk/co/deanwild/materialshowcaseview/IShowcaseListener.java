// Stands in for the MaterialShowcaseView library (uk.co.deanwild.materialshowcaseview): the listener
// a showcase view calls when it appears and when it is dismissed.
package uk.co.deanwild.materialshowcaseview;

public interface IShowcaseListener {
    void onShowcaseDisplayed(MaterialShowcaseView showcaseView);

    void onShowcaseDismissed(MaterialShowcaseView showcaseView);
}
