package com.lanvator.EventCheckins;

import static org.junit.Assert.*;

import android.widget.ListView;

import org.junit.Test;

public class SmokeTest extends AppTestBase
{
    @Test
    public void signsInAndListsEvents()
    {
        Activity_EventsList events = signIn();
        ListView list = events.findViewById(R.id.eventListView);
        waitFor("rows", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        assertEquals(4, list.getAdapter().getCount());
    }
}
