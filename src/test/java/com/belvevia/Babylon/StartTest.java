package com.belvevia.Babylon;

import com.belvevia.Babylon.service.Cache;
import com.belvevia.Babylon.ui.LandingFragment;
import com.belvevia.Babylon.ui.TutorialFragment;
import com.belvevia.Babylon.util.Util;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

public class StartTest extends AppTestBase {

    @Test
    public void newUserSeesTutorialThenLandingAndEventsArePrefetched() throws Exception {
        launch();
        assertTrue(topPage() instanceof TutorialFragment);

        tearDownApp();
        Util.skipTutorial();
        launch();
        assertTrue(topPage() instanceof LandingFragment);
        waitUntil("events prefetch", () -> Cache.getEvents() != null && !Cache.getEvents().isEmpty());
    }

    @Test
    public void returningUserSignsInAndSeesHome() throws Exception {
        signIn();
        assertTrue(screenShows(string(R.string.home_all_events)));
    }
}
